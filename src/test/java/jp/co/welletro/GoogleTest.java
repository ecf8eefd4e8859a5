/*
 * Drives Play Games sign-in, achievements and leaderboards through the launched DmmActivity,
 * calling ALGoogleActivity's static methods. Each test launches a fresh activity. Most tests begin
 * with signIn, which starts sign-in, runs the main looper and answers the started sign-in screen,
 * through Robolectric's shadow, either as a named player or as a cancel. Results are read back
 * from the account the sign-in library keeps, which the Games clients write to. Because that
 * account is held statically, tearDown signs out after every test.
 */
package jp.co.welletro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galratix.aigis.DmmActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Google Play Games: sign-in, achievements and leaderboards, through the launcher activity. */
@RunWith( RobolectricTestRunner.class )
public class GoogleTest
{
    private DmmActivity activity;
    /**
     * Shadow of the activity; the tests take each screen started for a result from it and feed
     * that screen's answer back through it.
     */
    private ShadowActivity screens;

    @Before
    public void setUp()
    {
        // Engine.launch returns the activity's controller; only the activity itself is needed
        // here.
        activity = Engine.launch().get();
        screens = shadowOf( activity );
    }

    @After
    public void tearDown()
    {
        // The sign-in library used here keeps the account in a static field, so without this
        // sign-out the next test would begin already signed in.
        GoogleSignIn.getClient( activity, null ).signOut();
    }

    /** Starts sign-in and answers the sign-in screen; an account name of null cancels it. */
    private void signIn( String account )
    {
        activity.LoginGooglePlayGameService();
        // Lets work posted to the main thread run first, so the sign-in screen has been started
        // before it is looked for.
        shadowOf( Looper.getMainLooper() ).idle();
        ShadowActivity.IntentForResult screen = screens.getNextStartedActivityForResult();
        // The next started screen must be the sign-in request, identified by its request code.
        assertEquals( ALGoogleActivity.REQUEST_SIGN_IN, screen.requestCode );
        // A cancel answers with no data at all, and a sign-in result read from null data counts as
        // cancelled.
        Intent answer = account == null ? null : new Intent().putExtra( GoogleSignInClient.EXTRA_ACCOUNT, account );
        screens.receiveResult( screen.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer );
    }

    private GoogleSignInAccount account()
    {
        return GoogleSignIn.getLastSignedInAccount( activity );
    }

    @Test
    public void signInThroughTheSignInScreen()
    {
        // Launching alone sets the static activity; nobody is signed in yet.
        assertSame( activity, ALGoogleActivity.mActivity );
        assertFalse( ALGoogleActivity.IsLogin() );
        signIn( "player" );
        assertTrue( ALGoogleActivity.IsLogin() );
        assertTrue( ALGoogleActivity.IsEnableGooglePlayGameService() );
        assertEquals( Activity.RESULT_OK, ALGoogleActivity.getActivityResultCode() );

        // Signed in already: no screen.
        activity.LoginGooglePlayGameService();
        shadowOf( Looper.getMainLooper() ).idle();
        assertNull( screens.getNextStartedActivityForResult() );
    }

    @Test
    public void cancelledSignInTellsTheEngineAndShowsTheErrorWhenEnabled()
    {
        ALGoogleActivity.setDispSignInError( true );
        signIn( null );
        assertFalse( ALGoogleActivity.IsLogin() );
        // The engine is told exactly once that the player is not logged in.
        assertEquals( 1, Engine.count( "ALSetLoginState", false ) );
        // 12501 is the cancelled status that the sign-in result gives for an answer without an
        // account; that status is kept here instead of the screen's RESULT_CANCELED.
        assertEquals( 12501, ALGoogleActivity.getActivityResultCode() );
        // A dialog appears only because showing the sign-in error was turned on at the start.
        assertNotNull( ShadowDialog.getLatestDialog() );
    }

    @Test
    public void availabilityDialogResultEnablesTheService() throws Exception
    {
        signIn( "player" );
        // The availability flag is cleared on the activity by reflection, to imitate missing
        // services after a successful sign-in.
        Field available = ALGoogleActivity.class.getDeclaredField( "mAvailableGooglePlayService" );
        available.setAccessible( true );
        available.set( activity, false );
        assertFalse( ALGoogleActivity.IsEnableGooglePlayGameService() );
        // An OK answer to the availability request sets the flag again.
        activity.onActivityResult( ALGoogleActivity.REQUEST_AVAILABILITY, Activity.RESULT_OK, null );
        assertTrue( ALGoogleActivity.IsEnableGooglePlayGameService() );
    }

    @Test
    public void achievementsAreRecordedUnderTheirPlayGamesIds()
    {
        // Nothing is sent before sign-in.
        ALGoogleActivity.ReportAchievement( "game_type", 1 );
        signIn( "player" );
        // The unlock sent before sign-in was dropped rather than held for later, so nothing is
        // recorded after signing in.
        assertTrue( account().unlockedAchievements.isEmpty() );

        // Achievements are recorded under the string resource named by the engine's id, not under
        // the id itself.
        String googleId = activity.getString( com.galratix.aigis.R.string.game_type );
        ALGoogleActivity.AddAchievement( "game_type", 2.7f );
        ALGoogleActivity.AddAchievement( "game_type", 0.5f );
        ALGoogleActivity.AddAchievement( "game_type", 1 );
        // 3 is what cutting each amount to its whole part gives: 2 + 0 + 1, added up per call.
        assertEquals( Integer.valueOf( 3 ), account().achievementSteps.get( googleId ) );
        ALGoogleActivity.ReportAchievement( "game_type", 1 );
        // An id with no string resource records nothing, which leaves exactly one unlock.
        ALGoogleActivity.ReportAchievement( "unknown_achievement", 1 );
        assertEquals( 1, account().unlockedAchievements.size() );
        assertTrue( account().unlockedAchievements.contains( googleId ) );
    }

    @Test
    public void gamesScreensOpenAndReconnectRequiredSignsOut()
    {
        signIn( "player" );
        // With a signed-in account, the achievements screen starts at once with the Games client's
        // intent.
        ALGoogleActivity.OpenAchievements();
        ShadowActivity.IntentForResult screen = screens.getNextStartedActivityForResult();
        assertEquals( ALGoogleActivity.REQUEST_ACHIEVEMENTS, screen.requestCode );
        assertEquals( "com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction() );

        ALGoogleActivity.OpenLeaderboard();
        // The all-leaderboards screen has its own request code.
        assertEquals( ALGoogleActivity.REQUEST_LEADERBOARD, screens.getNextStartedActivityForResult().requestCode );
        // The board id reaches the single-board screen unchanged, as the extra below shows.
        assertTrue( activity.openLeaderboardUI( "board" ) );
        screen = screens.getNextStartedActivityForResult();
        assertEquals( "board", screen.intent.getStringExtra( "com.google.android.gms.games.LEADERBOARD_ID" ) );

        // Answering the board screen with RECONNECT_REQUIRED signs the player out and tells the
        // engine once.
        screens.receiveResult( screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null );
        assertFalse( ALGoogleActivity.IsLogin() );
        assertEquals( 1, Engine.count( "ALSetLoginState", false ) );
    }

    @Test
    public void leaderboardScoresAreRecordedUnderTheirPlayGamesIds()
    {
        signIn( "player" );
        ALGoogleActivity.SetLeaderboardScore( "game_server_name", 120 );
        ALGoogleActivity.SetLeaderboardScore( "unknown_board", 5 );
        // The unknown board records nothing, so only one score is kept.
        assertEquals( 1, account().leaderboardScores.size() );
        assertEquals( Long.valueOf( 120 ), account().leaderboardScores.get( activity.getString( com.galratix.aigis.R.string.game_server_name ) ) );
    }

    @Test
    public void idStringIsTheStringResourceOfThatName()
    {
        assertEquals( activity.getString( com.galratix.aigis.R.string.game_type ), activity.getIDString( "game_type" ) );
        // A name with no string resource gives ALGoogleActivity.iderr.
        assertEquals( ALGoogleActivity.iderr, activity.getIDString( "no_such_id" ) );
    }
}
