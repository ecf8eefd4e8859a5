/*
 * Stands in for the native engine. Robolectric shadows replace the native methods of the engine's
 * Java classes, and each replacement records its call as a key made of the name and the arguments
 * joined by spaces. The keys are counted in a concurrent map, because the HTTP, web socket and
 * game loop threads call in. HTTP body bytes go to a buffer for each slot index. Tests call launch
 * to get an activity with a fresh record, and then count or await keys built the same way, because
 * the static maps are cleared only by reset.
 */
package jp.co.welletro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Surface;

import com.galratix.aigis.DmmActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the native engine in tests: Robolectric shadows of the engine's native methods count each
 * call by its name and arguments, and keep the HTTP bodies they receive.
 */
public class Engine
{
    /**
     * These maps are concurrent because the calls arrive from HTTP, web socket and loop threads
     * while the test thread reads them.
     */
    static final Map<String, Integer> calls = new ConcurrentHashMap<>();
    static final Map<Integer, ByteArrayOutputStream> bodies = new ConcurrentHashMap<>();

    static void call( Object... parts )
    {
        // merge starts a new key at 1 or adds 1 to the existing count, atomically in a
        // ConcurrentHashMap.
        calls.merge( key( parts ), 1, Integer::sum );
    }

    static String key( Object... parts )
    {
        StringBuilder key = new StringBuilder();
        for( Object part : parts )
        {
            // Parts are joined through their string forms, so lookups must use the same types the
            // shadow recorded. For example, 3.0f prints as "3.0", while an int 3 prints as "3" and
            // would not match.
            key.append( key.length() == 0 ? "" : " " ).append( part );
        }
        return key.toString();
    }

    /** How often the engine received this call. */
    public static int count( Object... parts )
    {
        return calls.getOrDefault( key( parts ), 0 );
    }

    /** Waits up to 5 s for the call. */
    public static boolean await( Object... parts ) throws InterruptedException
    {
        // 500 tries of 10 ms make the 5 s limit. The final count decides, so a call that arrives
        // during the last sleep still counts.
        for( int i = 0; i < 500 && count( parts ) == 0; i++ )
        {
            Thread.sleep( 10 );
        }
        return count( parts ) > 0;
    }

    public static void reset()
    {
        calls.clear();
        bodies.clear();
    }

    /** Launches the app's activity in test mode, with a fresh record of the engine's calls. */
    public static ActivityController<DmmActivity> launch()
    {
        // Test mode is switched on before the activity is built, and the record is cleared, so
        // counts start at zero for each launch.
        ALActivity.SetTestMode();
        reset();
        ActivityController<DmmActivity> controller = Robolectric.buildActivity( DmmActivity.class ).setup();
        attachSurfaceView();
        return controller;
    }

    /** ALActivity attaches its SurfaceView a second after onCreate, from a Timer thread. */
    public static void attachSurfaceView()
    {
        try
        {
            // Sleeping 1100 ms outlasts the one-second timer; idling then runs whatever is queued
            // on the main looper.
            Thread.sleep( 1100 );
        }
        catch( InterruptedException e )
        {
            throw new AssertionError( e );
        }
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Implements( ALSurfaceView.class )
    public static class SurfaceViewShadow extends ShadowSurfaceView
    {
        /**
         * Keys leave out the Activity and Surface arguments, so tests match these calls by name
         * and plain values only.
         */
        @Implementation protected void ALInit( Activity activity, Surface surface, boolean landscape ) { call( "ALInit" ); }
        @Implementation protected void ALSetPad( int pad_no, boolean enable ) { call( "ALSetPad", pad_no, enable ); }
        @Implementation protected void ALSetPadEnable( boolean enable ) { call( "ALSetPadEnable", enable ); }
        @Implementation protected void ALProcess( Activity activity, boolean draw_only ) { call( "ALProcess", draw_only ); }
        @Implementation protected static void ALOnSoundResume() { call( "ALOnSoundResume" ); }
        @Implementation protected static void ALOnSoundPause() { call( "ALOnSoundPause" ); }
        @Implementation protected static void ALOnDestroy() { call( "ALOnDestroy" ); }
        @Implementation protected static void ALOnRestart( Surface surface ) { call( "ALOnRestart" ); }
        @Implementation protected void ALSetTouch( int index, float tx, float ty, boolean enable ) { call( "ALSetTouch", index, tx, ty, enable ); }
        @Implementation protected void ALSetButton( int index, boolean enable ) { call( "ALSetButton", index, enable ); }
        @Implementation protected void ALSetScreenSize( int w, int h ) { call( "ALSetScreenSize", w, h ); }
    }

    @Implements( ALHttpThread.class )
    public static class HttpThreadShadow
    {
        @Implementation protected void ALSetStatusCode( int index, int status_code ) { call( "ALSetStatusCode", index, status_code ); }
        @Implementation protected void ALGetSize( int index, int size ) { call( "ALGetSize", index, size ); }
        @Implementation protected void ALRaiseError( int index, int error ) { call( "ALRaiseError", index, error ); }

        @Implementation
        protected void ALReadBody( int index, byte[] buf, int size )
        {
            // Appends each chunk to its index's buffer; the buffer is created on the first chunk.
            bodies.computeIfAbsent( index, i -> new ByteArrayOutputStream() ).write( buf, 0, size );
            // A call with size 0 is recorded as "end", which tests await as the finish of a body.
            call( "ALReadBody", index, size == 0 ? "end" : "chunk" );
        }
    }

    @Implements( ALWebSocketClient.class )
    public static class WebSocketShadow
    {
        @Implementation protected void ALOnOpen( int index ) { call( "ALOnOpen", index ); }
        @Implementation protected void ALOnMessage( int index, String message ) { call( "ALOnMessage", index, message ); }
        /**
         * Only the index and the code go into the key; reason and remote are dropped, and
         * ALOnError records no message.
         */
        @Implementation protected void ALOnClose( int index, int code, String reason, boolean remote ) { call( "ALOnClose", index, code ); }
        @Implementation protected void ALOnError( int index, String error ) { call( "ALOnError", index ); }
    }

    @Implements( ALGoogleActivity.class )
    public static class GoogleActivityShadow extends ShadowActivity
    {
        /**
         * Records the login state the Google activity reports to the engine.
         */
        @Implementation protected void ALSetLoginState( boolean isLogin ) { call( "ALSetLoginState", isLogin ); }
    }
}
