/*
 * Checks the browser, text-input and movie views that the engine's static calls place over the
 * game inside ALActivity._Layout. Each test launches the activity fresh through Engine and keeps
 * the controller, so the activity's lifecycle can be driven. After each call that adds or removes
 * a view, the tests idle the main looper before checking whether the view is a direct child of the
 * layout. The movie test registers media lengths with Robolectric's ShadowMediaPlayer, so that
 * preparing, seeking and completing happen as the looper runs.
 */
package jp.co.welletro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galratix.aigis.DmmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The views the engine lays over the game: browser, text input, movie. */
@RunWith( RobolectricTestRunner.class )
public class ViewsTest
{
    /**
     * Kept so the text-input test can pause and resume the activity.
     */
    private ActivityController<DmmActivity> controller;
    private DmmActivity activity;

    @Before
    public void setUp()
    {
        controller = Engine.launch();
        activity = controller.get();
    }

    private static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private static boolean shown( View view )
    {
        // Shown means attached directly to the engine's shared layout; a removed view, or null,
        // counts as not shown.
        return view != null && view.getParent() == ALActivity._Layout;
    }

    @Test
    public void browserIsPlacedAndLoadsItsUrl()
    {
        // The browser is placed at left 10, top 20, width 300 and height 200, and then loads the
        // given URL.
        ALNativeBrowser.CreateBrowser( activity, 10, 20, 300, 200, "http://localhost/help" );
        idle();
        WebView web = ALNativeBrowser.GetWebView();
        assertTrue( shown( web ) );
        // The position is kept as margins in RelativeLayout params: 10 and 20 become the left and
        // top margins.
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals( 10, place.leftMargin );
        assertEquals( 20, place.topMargin );
        assertEquals( 300, place.width );
        assertEquals( "http://localhost/help", shadowOf( web ).getLastLoadedUrl() );

        ALNativeBrowser.ReleaseBrowser();
        idle();
        // A released browser leaves the layout only once the looper has run.
        assertFalse( shown( web ) );
    }

    @Test
    public void textInputKeepsAcceptedTextAndReusesFreeSlots()
    {
        int id = ALNativeEdit.CreateTextInput( activity, 10, 20, 300, 60, "", Color.BLACK, 24 );
        // The initial text is readable at once, before the looper has run.
        assertEquals( "", ALNativeEdit.GetTextInput( id ) );
        idle();
        EditText edit = ALNativeEdit.GetEditText( id );
        assertTrue( shown( edit ) );
        assertEquals( 24, edit.getTextSize(), 0 );

        edit.setText( "abc" );
        assertEquals( "abc", ALNativeEdit.GetTextInput( id ) );
        // Each string adds after abc one character the input refuses; the whole change is undone,
        // so both the view and the kept text stay abc.
        for( String refused : new String[] { "abc\u20AC", "abc\u00A3", "abc\uD83D\uDE00" } )
        {
            edit.setText( refused );
            assertEquals( "abc", edit.getText().toString() );
            assertEquals( "abc", ALNativeEdit.GetTextInput( id ) );
        }

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        keyboard.showSoftInput( edit, 0 );
        // A typed newline is removed rather than kept, and it closes the soft keyboard.
        edit.setText( "abc\n" );
        assertEquals( "abc", edit.getText().toString() );
        assertFalse( shadowOf( keyboard ).isSoftInputVisible() );

        edit.setText( "ab" );
        // Deleting is accepted like any other edit.
        assertEquals( "ab", ALNativeEdit.GetTextInput( id ) );

        controller.pause().resume();
        assertFalse( edit.isFocusableInTouchMode() );

        // Created before the release, so it holds another slot and cannot be the id handed out
        // again below.
        int other = ALNativeEdit.CreateTextInput( activity, 0, 0, 10, 10, "", Color.BLACK, 12 );
        ALNativeEdit.ReleaseTextInput( id );
        // A released id reads as null at once, while its view leaves the layout only after idling.
        assertNull( ALNativeEdit.GetTextInput( id ) );
        idle();
        assertFalse( shown( edit ) );
        // The freed slot's id is handed out again to the next input.
        assertEquals( id, ALNativeEdit.CreateTextInput( activity, 0, 0, 10, 10, "", Color.BLACK, 12 ) );
        assertNotEquals( id, other );
    }

    @Test
    public void moviePlaysOnceReady()
    {
        String url = "http://localhost/movie.mp4";
        // Gives the shadow player a 5000 ms length for this URL, which preparing then reports.
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( url ), new ShadowMediaPlayer.MediaInfo( 5000, 0 ) );
        ALNativeMovie.ShowMovie( activity, 0, 0, 640, 360 );
        idle();
        // The movie view is added as the layout's last child.
        View movie = ALActivity._Layout.getChildAt( ALActivity._Layout.getChildCount() - 1 );
        assertTrue( movie instanceof ALNativeMovie );

        ALNativeMovie.OpenUrl( url );
        ALNativeMovie.PlayMovie();
        // PlayMovie before preparing is held: the player is not ready, and its length reads 0
        // until the looper runs the prepare.
        assertFalse( ALNativeMovie.IsReady() );
        assertEquals( 0, ALNativeMovie.GetLengthMilliSecond() );
        idle();
        assertTrue( ALNativeMovie.IsReady() );
        assertTrue( ALNativeMovie.GetMediaPlayer().isPlaying() );
        // After preparing, the length is the 5000 ms registered above, and the held play has
        // started.
        assertEquals( 5000, ALNativeMovie.GetLengthMilliSecond() );
        assertTrue( ALNativeMovie.IsPlayMovie() );

        ALNativeMovie.PauseMovie();
        assertFalse( ALNativeMovie.GetMediaPlayer().isPlaying() );
        ALNativeMovie.Seek( 1000 );
        // The seek completes only when the looper runs.
        idle();
        assertEquals( 1000, ALNativeMovie.GetCurrentMilliSecond() );
        ALNativeMovie.StopMovie();
        idle();
        // Stopping puts the position back to 0.
        assertEquals( 0, ALNativeMovie.GetCurrentMilliSecond() );

        // A second movie on the prepared player, which refuses calls out of its state as a device's does.
        shadowOf( ALNativeMovie.GetMediaPlayer() ).setInvalidStateBehavior( ShadowMediaPlayer.InvalidStateBehavior.EMULATE );
        String next = "http://localhost/next.mp4";
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( next ), new ShadowMediaPlayer.MediaInfo( 3000, 0 ) );
        ALNativeMovie.OpenUrl( next );
        idle();
        // Under EMULATE, a source set on a prepared player would be refused, so reading 3000 ms
        // shows that OpenUrl brings the player back to a state that accepts a new source.
        assertEquals( 3000, ALNativeMovie.GetLengthMilliSecond() );

        // A new player on the surface that is already there ends its movie too.
        ( (ALNativeMovie) movie ).surfaceCreated( ( (ALNativeMovie) movie ).getHolder() );
        ALNativeMovie.ReleaseMovie();
        ALNativeMovie.OpenUrl( next );
        ALNativeMovie.PlayMovie();
        idle();
        // Four seconds of looper time pass the 3000 ms registered for next, so the player reaches
        // its end.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 4 ) );
        assertFalse( ALNativeMovie.IsPlayMovie() );

        ALNativeMovie.HideMovie();
        idle();
        // Hiding takes the view out of the layout after idling; ReleaseMovie below then drops the
        // player itself.
        assertFalse( shown( movie ) );
        ALNativeMovie.ReleaseMovie();
        assertNull( ALNativeMovie.GetMediaPlayer() );
    }
}
