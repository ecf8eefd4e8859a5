/*
 * Exercises ALAndroid's static entry points under Robolectric, with Engine's shadows standing in
 * for the native side and recording every call. setUp launches the activity, which resets Engine's
 * record, and starts a loopback HTTP server with four fixed routes; tearDown stops the server. The
 * HTTP tests pass a slot index to GetHttp or PostHttp. They then poll Engine.await for the call
 * that ends the request, because requests run off the test thread. The remaining tests check
 * storage paths, web socket bookkeeping, browser and mail intents, vibration and device
 * information, mostly through Robolectric shadows.
 */
package jp.co.welletro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioSystem;
import android.os.Build;
import android.os.Vibrator;

import com.galratix.aigis.DmmActivity;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** ALAndroid's entry points and what they rest on: HTTP, storage, web sockets, intents, device info. */
@RunWith( RobolectricTestRunner.class )
public class AndroidTest
{
    private DmmActivity activity;
    private HttpServer server;
    private String posted;

    @Before
    public void setUp() throws IOException
    {
        activity = Engine.launch().get();
        // Port 0 picks a free loopback port; url() builds addresses from the port actually bound.
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/ok", exchange -> {
            // Declares 5 bytes and sends exactly 5.
            exchange.sendResponseHeaders( 200, 5 );
            exchange.getResponseBody().write( "hello".getBytes() );
            exchange.close();
        } );
        server.createContext( "/unsized", exchange -> {
            // With length 0, the JDK server sends the body chunked, with no declared length.
            exchange.sendResponseHeaders( 200, 0 );
            exchange.getResponseBody().write( "hello world".getBytes() );
            exchange.close();
        } );
        server.createContext( "/missing", exchange -> {
            // With -1, the JDK server sends the 404 with no body at all.
            exchange.sendResponseHeaders( 404, -1 );
            exchange.close();
        } );
        server.createContext( "/post", exchange -> {
            // Joins the X-Token header and the body with a space, so one string checks both.
            posted = exchange.getRequestHeaders().getFirst( "X-Token" ) + " "
                    + new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 200, 2 );
            exchange.getResponseBody().write( "ok".getBytes() );
            exchange.close();
        } );
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop( 0 );
    }

    private String url( String path )
    {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A server that answers one request with these bytes, to the letter. */
    private static String rawServer( String response ) throws IOException
    {
        ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
        new Thread( () -> {
            // Try-with-resources closes both the client and the listening socket after one reply,
            // so this server answers exactly one request.
            try( ServerSocket listening = socket; Socket client = listening.accept() )
            {
                BufferedReader request = new BufferedReader( new InputStreamReader( client.getInputStream() ) );
                // Reads and discards request lines up to the blank line that ends the headers; the
                // request is never parsed.
                while( !request.readLine().isEmpty() )
                {
                }
                // Writes the canned reply byte for byte, so headers the JDK server would rewrite,
                // such as a Content-Length that disagrees with the body, reach the client as
                // given.
                client.getOutputStream().write( response.getBytes( StandardCharsets.US_ASCII ) );
            }
            catch( IOException e )
            {
                // Runnable cannot throw checked exceptions, so the IOException is wrapped.
                throw new RuntimeException( e );
            }
        } ).start();
        // Returns as soon as the socket is bound; a connection made before the thread reaches
        // accept waits in the backlog of 1.
        return "http://localhost:" + socket.getLocalPort() + "/";
    }

    @Test
    public void getHandsStatusSizeBodyAndEndToTheEngine() throws Exception
    {
        // Slot 0 receives the status, the size, the body chunks, and a final ALReadBody with size
        // 0, which Engine records as "end".
        ALAndroid.GetHttp( url( "/ok" ), 0 );
        // await polls, because the request finishes on another thread.
        assertTrue( Engine.await( "ALReadBody", 0, "end" ) );
        assertEquals( 1, Engine.count( "ALSetStatusCode", 0, 200 ) );
        assertEquals( 1, Engine.count( "ALGetSize", 0, 5 ) );
        assertEquals( "hello", Engine.bodies.get( 0 ).toString() );
    }

    @Test
    public void httpSizesAndErrors() throws Exception
    {
        // No length given: the whole body at once.
        ALAndroid.GetHttp( url( "/unsized" ), 1 );
        assertTrue( Engine.await( "ALReadBody", 1, "end" ) );
        // The size reported is 11, the byte count of "hello world" as actually sent.
        assertEquals( 1, Engine.count( "ALGetSize", 1, 11 ) );
        assertEquals( "hello world", Engine.bodies.get( 1 ).toString() );

        // The dragondisk header is the size; a shorter body is error -1.
        ALAndroid.GetHttp( rawServer( "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n"
                + "x-amz-meta-dragondisk-content-length: 10\r\nConnection: close\r\n\r\nabc" ), 2 );
        // Content-Length is 3 and the meta header says 10. Size 10 is reported, only 3 bytes
        // arrive, and error -1 is raised instead of an end marker.
        assertTrue( Engine.await( "ALRaiseError", 2, -1 ) );
        assertEquals( 1, Engine.count( "ALGetSize", 2, 10 ) );
        assertEquals( 0, Engine.count( "ALReadBody", 2, "end" ) );

        ALAndroid.GetHttp( url( "/missing" ), 3 );
        // A 404 is reported both as the status and as error 404.
        assertTrue( Engine.await( "ALRaiseError", 3, 404 ) );
        assertEquals( 1, Engine.count( "ALSetStatusCode", 3, 404 ) );

        ALAndroid.GetHttp( "http://localhost:1/", 4 );
        // Nothing listens on port 1 here, so the connection fails and error -10 is raised.
        assertTrue( Engine.await( "ALRaiseError", 4, -10 ) );
        // The slot's thread serves the next request.
        ALAndroid.GetHttp( url( "/ok" ), 4 );
        // Slot 4 works again after the failure.
        assertTrue( Engine.await( "ALReadBody", 4, "end" ) );
    }

    @Test
    public void postSendsHeaderLinesAndBody() throws Exception
    {
        // The header block is CRLF-separated "name: value" lines; the server sees the X-Token
        // value.
        byte[] header = "X-Token: abc\r\nX-Mode: test".getBytes();
        ALAndroid.PostHttp( url( "/post" ), header, "payload".getBytes(), 5 );
        assertTrue( Engine.await( "ALReadBody", 5, "end" ) );
        assertEquals( "abc payload", posted );

        ALAndroid.PostHttp( url( "/post" ), "no separator".getBytes(), null, 6 );
        // A header block with no separator, sent with a null body, ends in error -10.
        assertTrue( Engine.await( "ALRaiseError", 6, -10 ) );
    }

    @Test
    public void systemPathsAndStorages()
    {
        // The storage kinds run as follows: 0 is the cache, 1 the files directory, 2 gives an
        // empty string, 3 and 4 the external files and external cache directories, 5 the other
        // mounted storage, and 6 null.
        assertEquals( activity.getCacheDir().getPath(), ALAndroid.GetSystemPath( activity, 0 ) );
        assertEquals( activity.getFilesDir().getPath(), ALAndroid.GetSystemPath( activity, 1 ) );
        assertEquals( "", ALAndroid.GetSystemPath( activity, 2 ) );
        assertEquals( activity.getExternalFilesDir( null ).getPath(), ALAndroid.GetSystemPath( activity, 3 ) );
        assertEquals( activity.getExternalCacheDir().getPath(), ALAndroid.GetSystemPath( activity, 4 ) );
        // The first mounted storage besides the default one (SECONDARY_STORAGE, set in pom.xml).
        assertEquals( "/proc", ALAndroid.GetSystemPath( activity, 5 ) );
        assertNull( ALAndroid.GetSystemPath( activity, 6 ) );

        ExternalStorageChecker checker = new ExternalStorageChecker();
        String storage = checker.getDefaultStoragePath();
        // The checker finds four storages; only /proc counts as mounted, and dropping the default
        // storage leaves three. With both filters, /proc alone remains, so the default storage is
        // among the unmounted ones.
        assertEquals( 4, checker.count() );
        assertEquals( 1, checker.count( ExternalStorageChecker.OMIT_UNMOUNT_STORAGE ) );
        assertEquals( 3, checker.getStoragePaths( ExternalStorageChecker.OMIT_DEFAULT_STORAGE ).length );
        assertArrayEquals( new String[] { "/proc" }, checker.getStoragePaths(
                ExternalStorageChecker.OMIT_DEFAULT_STORAGE | ExternalStorageChecker.OMIT_UNMOUNT_STORAGE ) );

        // The longest mount point holding the path.
        ExternalStorageChecker.FsInfo info = checker.getExStorageInfo( "/proc/x/y" );
        // /proc/x/y matches /proc/x rather than /proc, and that mount point is not mounted.
        assertEquals( "/proc/x", info.mountPoint );
        assertFalse( info.isMounted );
        info = checker.getExStorageInfo( "/proc/1" );
        // /proc/1 has no longer match, so it falls to /proc, which is mounted with file system
        // proc.
        assertEquals( "/proc", info.mountPoint );
        assertTrue( info.isMounted );
        assertEquals( "proc", info.fileSystem );
        // Matching is by path component: /procx is not inside /proc, and no mount point holds it,
        // so the result is null.
        assertNull( checker.getExStorageInfo( "/procx" ) );
        // A trailing slash still resolves to the default storage's own mount point.
        assertEquals( storage, checker.getExStorageInfo( storage + "/" ).mountPoint );
    }

    @Test
    public void webSocketClientHandsItsEventsToTheEngine() throws Exception
    {
        // The latch holds the test until the server is listening, so the client's connect cannot
        // race the server's start.
        CountDownLatch started = new CountDownLatch( 1 );
        WebSocketServer echo = new WebSocketServer( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ) ) {
            @Override public void onOpen( WebSocket conn, ClientHandshake handshake ) { }
            @Override public void onClose( WebSocket conn, int code, String reason, boolean remote ) { }
            // Prefixes each message, so the engine's recorded message is the server's reply and
            // not the text sent.
            @Override public void onMessage( WebSocket conn, String message ) { conn.send( "echo " + message ); }
            @Override public void onError( WebSocket conn, Exception ex ) { }
            @Override public void onStart() { started.countDown(); }
        };
        echo.start();
        try
        {
            assertTrue( started.await( 5, TimeUnit.SECONDS ) );
            // The index CreateWebSocket assigns is the one every event of this client carries to
            // the engine.
            ALWebSocketClient client = ALAndroid.CreateWebSocket( "ws://localhost:" + echo.getPort() );
            int index = client._Index;
            assertSame( client, ALAndroid.GetWebSocket( index ) );
            // After the handshake, onOpen reports the index to the engine once, as checked below.
            assertTrue( client.connectBlocking( 5, TimeUnit.SECONDS ) );
            client.send( "hi" );
            assertTrue( Engine.await( "ALOnMessage", index, "echo hi" ) );
            client.closeBlocking();
            // 1000 is the standard close code of a normal close, which closeBlocking starts.
            assertTrue( Engine.await( "ALOnClose", index, 1000 ) );
            assertEquals( 1, Engine.count( "ALOnOpen", index ) );

            // Removing frees the index. A URI that cannot be parsed gives null and takes no slot,
            // so the next client created gets the freed index back.
            ALAndroid.RemoveWebSocket( client );
            assertNull( ALAndroid.GetWebSocket( index ) );
            assertNull( ALAndroid.CreateWebSocket( "ws://bad host" ) );
            assertNull( ALAndroid.GetWebSocket( index ) );
            assertEquals( index, ALAndroid.CreateWebSocket( "ws://localhost:1" )._Index );
        }
        finally
        {
            echo.stop();
        }
    }

    @Test
    public void browserAndMailerIntents()
    {
        ALAndroid.OpenBrowser( activity, "http://localhost/news" );
        Intent view = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, view.getAction() );
        assertEquals( "http://localhost/news", view.getDataString() );

        // The cc argument is split on commas into two addresses, while the empty bcc adds no
        // EXTRA_BCC. The SEND intent goes out wrapped in a chooser, with a mailto: selector.
        assertTrue( ALAndroid.OpenMailer( activity, "Hi", "a@localhost", "Text", "b@localhost,c@localhost", "" ) );
        Intent chooser = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
        Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND, send.getAction() );
        assertArrayEquals( new String[] { "a@localhost" }, send.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
        assertEquals( "Hi", send.getStringExtra( Intent.EXTRA_SUBJECT ) );
        assertEquals( "Text", send.getStringExtra( Intent.EXTRA_TEXT ) );
        assertArrayEquals( new String[] { "b@localhost", "c@localhost" }, send.getStringArrayExtra( Intent.EXTRA_CC ) );
        assertFalse( send.hasExtra( Intent.EXTRA_BCC ) );
        assertEquals( "mailto:", send.getSelector().getDataString() );
    }

    @Test
    public void vibrateNeedsThePermissionAndTurnsFramesIntoMilliseconds()
    {
        Vibrator vibrator = (Vibrator) activity.getSystemService( Context.VIBRATOR_SERVICE );
        shadowOf( activity.getApplication() ).denyPermissions( Manifest.permission.VIBRATE );
        // Without the VIBRATE permission, the call leaves the vibrator idle.
        ALAndroid.Vibrate( 30 );
        assertFalse( shadowOf( vibrator ).isVibrating() );

        shadowOf( activity.getApplication() ).grantPermissions( Manifest.permission.VIBRATE );
        ALAndroid.Vibrate( 30 );
        // 30 frames give 500 ms, that is 1/60 s for each frame; 0 frames give 1 ms rather than
        // nothing.
        assertEquals( 500, shadowOf( vibrator ).getMilliseconds() );
        ALAndroid.Vibrate( 0 );
        assertEquals( 1, shadowOf( vibrator ).getMilliseconds() );
    }

    /** The device's audio output runs at 48 kHz. */
    @Implements( AudioSystem.class )
    public static class DeviceAudio extends ShadowAudioSystem
    {
        @Implementation
        protected static int getPrimaryOutputSamplingRate()
        {
            return 48000;
        }
    }

    @Test
    @Config( shadows = DeviceAudio.class )
    public void appAndDeviceInfo()
    {
        assertEquals( 6, activity.GetVersionCode() );
        assertEquals( "1.0.0", activity.GetVersionName() );
        // The build time is the package's lastUpdateTime, set here through the package manager's
        // shadow.
        shadowOf( activity.getPackageManager() ).getInternalMutablePackageInfo( activity.getPackageName() ).lastUpdateTime = 1234L;
        assertEquals( 1234L, activity.GetBuildDateTime() );

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4294967296L;
        shadowOf( (ActivityManager) activity.getSystemService( Context.ACTIVITY_SERVICE ) ).setMemoryInfo( memory );
        // RAM is reported in kilobytes: 4294967296 bytes / 1024 = 4194304.
        assertEquals( 4194304, activity.GetDeviceRAMSize() );

        shadowOf( activity.getPackageManager() ).setSystemFeature( "android.hardware.touchscreen", true );
        assertTrue( activity.HasSystemFeature( "android.hardware.touchscreen" ) );
        assertFalse( activity.HasSystemFeature( "android.hardware.none" ) );

        ShadowBuild.setManufacturer( "Maker" );
        ShadowBuild.setModel( "Model 1" );
        assertEquals( Build.VERSION.RELEASE, ALAndroid.GetOSVersion() );
        assertEquals( "Maker", ALAndroid.GetManufacturer() );
        assertEquals( "Model 1", ALAndroid.GetModel() );

        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally; GetLanguage and GetCountry
        // answer the default locale's codes.
        Locale.setDefault( Locale.JAPAN );
        try
        {
            assertEquals( "ja", ALAndroid.GetLanguage() );
            assertEquals( "JP", ALAndroid.GetCountry() );
        }
        finally
        {
            Locale.setDefault( locale );
        }
        // The sample rate comes from the DeviceAudio shadow's 48000.
        assertEquals( 48000, ALAndroid.GetDefaultSampleRate( activity ) );
    }
}
