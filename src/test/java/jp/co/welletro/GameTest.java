/*
 * Drives the game activity and ALSurfaceView's loop under Robolectric, with Engine recording every
 * native call. setUp launches a fresh activity, which also resets the record and switches
 * ALActivity to test mode, and it marks the engine's init as complete. The tests then act on the
 * activity or the view directly, through surface callbacks, touch and key events, focus, back
 * presses and termination, and check Engine's counts or the view's state. Several tests change
 * ALActivity's static switches and restore them in finally, because those switches outlive the
 * activity.
 */
package jp.co.welletro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.galratix.aigis.DmmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The game activity and its loop: surface, touch, keys, full screen, back, termination. */
@RunWith( RobolectricTestRunner.class )
public class GameTest
{
    /**
     * The system UI visibility the activity applies for full screen. Tests reset the decor to 0
     * and compare against this value to see full screen applied again.
     */
    private static final int IMMERSIVE = 5894;

    private ActivityController<DmmActivity> controller;
    private DmmActivity activity;
    private View decor;

    @Before
    public void setUp()
    {
        controller = Engine.launch();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        // Static, so the flag stays set across tests.
        ALSurfaceView._InitComplete = true;
    }

    private static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void gameLoopRunsFramesAndRestartsAfterPause() throws Exception
    {
        ALSurfaceView view = (ALSurfaceView) ALActivity._Layout.getChildAt( 0 );
        SurfaceHolder holder = view.getHolder();
        // The size only grows.
        view.surfaceChanged( holder, 0, 1080, 1920 );
        // A 1080x1920 surface followed by 1920x1080 leaves 1920 for both width and height, the
        // larger value seen in each.
        view.surfaceChanged( holder, 0, 1920, 1080 );
        assertEquals( 1920, ALSurfaceView._Width );
        assertEquals( 1920, ALSurfaceView._Height );
        // Starts the loop thread. The second surfaceCreated below must keep the same thread and
        // must not initialise the engine again.
        view.surfaceCreated( holder );
        Thread loop = view._Thread;
        try
        {
            assertTrue( Engine.await( "ALProcess", false ) );
            view.surfaceCreated( holder );
            assertSame( loop, view._Thread );
            assertEquals( 1, Engine.count( "ALInit" ) );
            // The engine receives the grown size once, as 1920 by 1920.
            assertEquals( 1, Engine.count( "ALSetScreenSize", 1920, 1920 ) );

            ALActivity.StopUpdate();
            // The 20 ms pause lets a frame already in progress finish; after that, the count must
            // not move for 100 ms.
            Thread.sleep( 20 );
            int frames = Engine.count( "ALProcess", false );
            Thread.sleep( 100 );
            assertEquals( frames, Engine.count( "ALProcess", false ) );
            ALActivity.StartUpdate();
            assertTrue( Engine.await( "ALProcess", false ) );

            // Pausing destroys the engine state, pauses sound, and runs one frame with draw_only
            // set to true. Resuming restarts the engine, resumes sound and runs a second draw-only
            // frame.
            controller.pause();
            assertTrue( Engine.await( "ALOnDestroy" ) );
            assertTrue( Engine.await( "ALOnSoundPause" ) );
            assertTrue( Engine.await( "ALProcess", true ) );
            controller.resume();
            assertTrue( Engine.await( "ALOnRestart" ) );
            assertTrue( Engine.await( "ALOnSoundResume" ) );
            // The 50 ms wait gives any extra calls time to show up before the exactly-once checks.
            Thread.sleep( 50 );
            assertEquals( 2, Engine.count( "ALProcess", true ) );
            for( String once : new String[] { "ALOnDestroy", "ALOnSoundPause", "ALOnRestart", "ALOnSoundResume" } )
            {
                assertEquals( once, 1, Engine.count( once ) );
            }

            // The view goes with its activity, and its loop ends.
            controller.destroy();
            // Joins with a timeout, so a loop that keeps running fails the assert instead of
            // hanging the test.
            loop.join( 1000 );
            assertFalse( loop.isAlive() );
        }
        finally
        {
            // Clears the view's thread reference and waits for the loop, whatever the outcome of
            // the asserts.
            view._Thread = null;
            loop.join( 1000 );
        }
    }

    @Test
    public void touchesReachTheEngineOnlyWhileUpdating()
    {
        // The event came to a view 48 px below the screen's top: the engine gets screen coordinates.
        MotionEvent down = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0 );
        // offsetLocation shifts the view coordinates up by 48 px while the raw coordinates stay at
        // 10, 500; the expected call carries 500.
        down.offsetLocation( 0, -48 );
        activity.onTouchEvent( down );
        assertEquals( 1, Engine.count( "ALSetTouch", 0, 10.0f, 500.0f, true ) );

        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] places = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        ids[0].id = 0;
        ids[1].id = 1;
        places[1].x = 30;
        // ACTION_POINTER_UP for pointer index 1, encoded in the action's pointer-index bits.
        int pointerUp = MotionEvent.ACTION_POINTER_UP | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT );
        // A two-pointer move presses both pointers, and the pointer-up then releases both of them,
        // as the counts below show.
        for( int action : new int[] { MotionEvent.ACTION_MOVE, pointerUp } )
        {
            activity.onTouchEvent( MotionEvent.obtain( 0, 0, action, 2, ids, places, 0, 0, 1, 1, 0, 0, 0, 0 ) );
        }
        for( boolean pressed : new boolean[] { true, false } )
        {
            assertEquals( 1, Engine.count( "ALSetTouch", 0, 0.0f, 0.0f, pressed ) );
            assertEquals( 1, Engine.count( "ALSetTouch", 1, 30.0f, 0.0f, pressed ) );
        }
        // Cancel releases pointer 0 at the cancel's own position.
        activity.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_CANCEL, 5, 6, 0 ) );
        assertEquals( 1, Engine.count( "ALSetTouch", 0, 5.0f, 6.0f, false ) );

        ALActivity.StopUpdate();
        // While updates are stopped, onTouchEvent returns false and sends nothing to the engine.
        assertFalse( activity.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 7, 7, 0 ) ) );
        assertEquals( 0, Engine.count( "ALSetTouch", 0, 7.0f, 7.0f, true ) );
    }

    @Test
    public void keysSetPadBitsAndButtons()
    {
        // Each key is paired with the pad bit the engine must receive for it, on both down and up.
        int[][] pad = { { KeyEvent.KEYCODE_DPAD_UP, 1 }, { KeyEvent.KEYCODE_DPAD_LEFT, 8 },
                        { KeyEvent.KEYCODE_BUTTON_A, 16 }, { KeyEvent.KEYCODE_BUTTON_MODE, 262144 } };
        for( int[] key : pad )
        {
            assertTrue( activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, key[0] ) ) );
            assertTrue( activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, key[0] ) ) );
            assertEquals( 1, Engine.count( "ALSetPad", key[1], true ) );
            assertEquals( 1, Engine.count( "ALSetPad", key[1], false ) );
        }
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU ) );
        // A back press sends button 2 as pressed, and a menu release sends button 1 as released.
        assertEquals( 1, Engine.count( "ALSetButton", 2, true ) );
        assertEquals( 1, Engine.count( "ALSetButton", 1, false ) );

        // The decor is reset first, so the assert shows that the volume key applies full screen
        // again.
        decor.setSystemUiVisibility( 0 );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP ) );
        assertEquals( IMMERSIVE, decor.getSystemUiVisibility() );

        ALActivity.StopUpdate();
        // While stopped, the key event is refused and its bit, 2, is never sent.
        assertFalse( activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN ) ) );
        assertEquals( 0, Engine.count( "ALSetPad", 2, true ) );
    }

    @Test
    public void fullScreenIsReappliedOnFocusUnlessTheBarsAreKept()
    {
        assertEquals( IMMERSIVE, decor.getSystemUiVisibility() );
        decor.setSystemUiVisibility( 0 );
        // A navigation bar of 48 px: the surface covers it too.
        Display display = activity.getWindowManager().getDefaultDisplay();
        // A real height 48 px above the window height stands for a navigation bar; the surface
        // height must grow to the real height.
        shadowOf( display ).setRealHeight( display.getHeight() + 48 );
        ALSurfaceView._Height = 0;
        activity.onWindowFocusChanged( true );
        assertEquals( IMMERSIVE, decor.getSystemUiVisibility() );
        assertEquals( display.getHeight() + 48, ALSurfaceView._Height );

        // With the bars kept, a focus change alters neither the visibility nor the surface height.
        ALActivity.SetDispNavigation( true );
        try
        {
            decor.setSystemUiVisibility( 0 );
            ALSurfaceView._Height = 0;
            activity.onWindowFocusChanged( true );
            assertEquals( 0, decor.getSystemUiVisibility() );
            assertEquals( 0, ALSurfaceView._Height );
        }
        finally
        {
            ALActivity.SetDispNavigation( false );
            // Restores the default and applies full screen again for anything that follows.
            activity.onWindowFocusChanged( true );
        }
    }

    @Test
    public void backIsIgnoredUntilEnabledThenConfirmed()
    {
        // Back is disabled by default: it shows no dialog and does not finish the activity.
        activity.onBackPressed();
        idle();
        assertNull( ShadowDialog.getLatestDialog() );
        assertFalse( activity.isFinishing() );

        ALActivity.SetEnableBackButton( true );
        try
        {
            activity.onBackPressed();
            idle();
            // The decor is reset while the dialog is open, so the assert shows that the negative
            // button applies full screen again.
            decor.setSystemUiVisibility( 0 );
            ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
            idle();
            assertEquals( IMMERSIVE, decor.getSystemUiVisibility() );
            assertFalse( activity.isFinishing() );

            activity.onBackPressed();
            idle();
            ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
            idle();
            assertTrue( activity.isFinishing() );

            // Without confirmation, a freshly launched activity finishes on the first back press,
            // with no dialog or idle needed.
            ALActivity.UseBackConfirm( false );
            DmmActivity other = Engine.launch().get();
            other.onBackPressed();
            assertTrue( other.isFinishing() );
        }
        finally
        {
            ALActivity.SetEnableBackButton( false );
            ALActivity.UseBackConfirm( true );
        }
    }

    @Test
    public void terminateOnlyFlagsTheEndInTestMode() throws Exception
    {
        // In test mode, ALTerminate keeps the result code and flags the end but does not finish
        // the activity.
        ALSurfaceView.ALTerminate( 3 );
        assertEquals( 3, ALActivity.GetResultCode() );
        assertTrue( ALActivity.IsTestEnd() );
        assertFalse( activity.isFinishing() );
        controller.destroy();

        Field testMode = ALActivity.class.getDeclaredField( "_TestMode" );
        testMode.setAccessible( true );
        // Reflection turns the private flag off; finally switches test mode back on for later
        // tests.
        testMode.set( null, false );
        try
        {
            // Built without Engine.launch, because launch would switch test mode back on; the
            // SurfaceView is attached by hand instead.
            DmmActivity game = Robolectric.buildActivity( DmmActivity.class ).setup().get();
            Engine.attachSurfaceView();
            ALSurfaceView.ALTerminate( 4 );
            assertEquals( 4, ALActivity.GetResultCode() );
            assertTrue( game.isFinishing() );
        }
        finally
        {
            ALActivity.SetTestMode();
        }
    }

    public static class ExtraViewProbe extends DmmActivity
    {
        /**
         * Holds the flag seen when the change ran, and stays null until it runs.
         */
        Boolean shown;

        @Override
        protected void DoDispExtraViewChange()
        {
            shown = _ExtraViewDisp;
        }
    }

    @Test
    public void extraViewChangeRunsOnTheUiThread()
    {
        ExtraViewProbe probe = Robolectric.buildActivity( ExtraViewProbe.class ).setup().get();
        Engine.attachSurfaceView();
        // The change is posted to the UI thread, so it has not run until the main looper idles.
        probe.SetDispExtraView( true );
        assertNull( probe.shown );
        idle();
        assertTrue( probe.shown );
    }

    @Test
    public void wakeLockKeepsTheScreenOn()
    {
        // The window flag is changed on the UI thread, so the looper is idled before the flags are
        // read.
        ALAndroid.WakeLock( activity, true );
        idle();
        assertNotEquals( 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        ALAndroid.WakeLock( activity, false );
        idle();
        assertEquals( 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }
}
