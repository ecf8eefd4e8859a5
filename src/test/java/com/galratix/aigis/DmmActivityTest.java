/*
 * Drives the launcher activity against the platform SDK under Robolectric. Each test signs a
 * player in through the SDK, or signs in nobody, and then launches the activity through Engine. It
 * then checks what the activity takes from the SDK, the game server and the drawer. The login
 * tests answer the activity either from a local HTTP server or from a replaced SDK HTTP client.
 * They read the result back through reflection on AigisMainActivity's protected fields, the same
 * fields the engine reads. tearDown signs out and restores the SDK's client, because both are
 * static and would otherwise carry into the next test.
 */
package com.galratix.aigis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galratix.aigis.common.activity.AigisMainActivity;
import com.johren.game.sdk.JohrenSdk;
import com.johren.game.sdk.core.api.client.JohrenApiClient;
import com.johren.game.sdk.osapi.makeRequest.JohrenMakeResponse;
import com.johren.game.sdk.osapi.model.JohrenPayment;
import com.johren.game.sdk.osapi.model.JohrenPerson;
import com.johren.game.sdk.view.JohrenDrawerLayout;
import com.sun.net.httpserver.HttpServer;

import jp.co.welletro.ALActivity;
import jp.co.welletro.ALSurfaceView;
import jp.co.welletro.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/** The launcher activity on the platform SDK: start, profile, login, payment, drawer. */
@RunWith(RobolectricTestRunner.class)
public class DmmActivityTest {

    private DmmActivity activity;

    @After
    public void tearDown() {
        // The SDK's signed-in player and its default HTTP client are static, so both go back to
        // their defaults after every test; without this, the throwing client from
        // loginTriesThreeTimesOnFailure would serve later tests.
        JohrenSdk.signIn(null);
        JohrenSdk.setDefaultHttpClient(JohrenApiClient.getInstance());
    }

    /**
     * Signs in before building the activity, because the activity reads the player during setup;
     * null launches with nobody signed in.
     */
    private void launch(JohrenPerson player) {
        JohrenSdk.signIn(player);
        activity = Engine.launch().get();
    }

    /** The engine reads the login's answer from these fields. */
    private String engineReads(String name) throws Exception {
        // The fields are protected and live in another package, so reflection is needed; they are
        // looked up on AigisMainActivity, where they are declared, not on the runtime class
        // DmmActivity.
        Field field = AigisMainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    @Test
    public void start() {
        launch(null);
        FrameLayout gameView = activity.findViewById(R.id.aigis_view);
        // The engine's shared layout must be the first child of the game frame, with the
        // SurfaceView as the layout's first child, and updates must be on once launch returns.
        assertSame(ALActivity._Layout, gameView.getChildAt(0));
        assertTrue(ALActivity._Layout.getChildAt(0) instanceof ALSurfaceView);
        assertTrue(ALSurfaceView.isUpdateEnabled());
        JohrenDrawerLayout drawer = activity.findViewById(R.id.activity_drawer_slide_root);
        // Two children: the game content and, at index 1, the TextView that
        // openDrawerStopsTheGameAndItsTouches looks for.
        assertEquals(2, drawer.getChildCount());
        System.out.println("DmmActivity started: game layout inside aigis_view, SurfaceView attached, updates on");
    }

    @Test
    public void playerProfileComesFromTheSignedInPlayer() {
        // The SDK init status runs -100 before setup, -101 after setup with nobody signed in, and
        // 0 with a player; with nobody signed in, the name is empty.
        assertEquals(-100, Robolectric.buildActivity(DmmActivity.class).get().getDmmSdkInitializingStatus());
        launch(null);
        assertEquals("", activity.getPlayerName());
        assertEquals(-101, activity.getDmmSdkInitializingStatus());

        launch(new JohrenPerson("77", "Alice", "staff"));
        assertEquals("Alice", activity.getPlayerName());
        // The ID name also answers the display name, not the id "77" given as the first argument.
        assertEquals("Alice", activity.getPlayerIDName());
        assertEquals("staff", activity.getPlayerType());
        assertEquals(0, activity.getDmmSdkInitializingStatus());
    }

    @Test
    public void loginKeepsTheGameServersAnswer() throws Exception {
        launch(new JohrenPerson("77", "Alice", "staff"));
        // Each request takes the next status and body pair from the front of the queue, so an
        // answer must be queued before every login; posted keeps the last request's form body.
        Deque<String[]> answers = new ArrayDeque<>();
        String[] posted = new String[1];
        // Port 0 lets the system choose a free loopback port; the URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game/login", exchange -> {
            posted[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // remove throws when the queue is empty, so every request that reaches the handler
            // must have an answer waiting.
            String[] answer = answers.remove();
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String serverUrl = "http://localhost:" + server.getAddress().getPort() + "/game/";
        try {
            answers.add(new String[] {"200", "{\"UI\": 1024, \"SessionID\": \"key\"}"});
            // A 200 with JSON makes login return 1, with UI kept as the string "1024" and
            // SessionID as the key.
            assertEquals(1, activity.login(serverUrl));
            assertEquals("1024", engineReads("aigisUserID"));
            assertEquals("key", engineReads("aigisUserKey"));
            // The order of the form fields is not fixed, so both orders are accepted; UI carries
            // the player's name and UT carries the player's type.
            assertTrue(posted[0], posted[0].matches("UI=Alice&UT=staff|UT=staff&UI=Alice"));

            // Another status or bad JSON leaves both empty.
            answers.add(new String[] {"500", "{\"UI\": 1, \"SessionID\": \"k\"}"});
            answers.add(new String[] {"200", "not json"});
            // The two logins use the queued answers in order, first the 500 and then the
            // unparsable 200.
            for (int i = 0; i < 2; i++) {
                activity.login(serverUrl);
                assertEquals("", engineReads("aigisUserID"));
                assertEquals("", engineReads("aigisUserKey"));
            }
        } finally {
            // Stops with no delay, so the port is freed even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void loginTriesThreeTimesOnFailure() throws Exception {
        launch(new JohrenPerson("77", "Alice", "staff"));
        int[] attempts = new int[1];
        // Replaces the SDK's client with one whose post always throws and counts its calls;
        // tearDown puts the real client back.
        JohrenSdk.setDefaultHttpClient(new JohrenApiClient() {
            @Override
            public JohrenMakeResponse.Make post(String url, Map<String, String> data) throws IOException {
                attempts[0]++;
                throw new IOException("unreachable");
            }
        });
        // After three failed posts, login still returns 1 and the user id stays empty.
        assertEquals(1, activity.login("http://localhost:1/"));
        assertEquals(3, attempts[0]);
        assertEquals("", engineReads("aigisUserID"));
    }

    @Test
    public void paymentIsPublishedShownAndStaysUnpaidUntilPaid() {
        launch(null);
        // With nobody signed in, no payment id is published, and an empty string comes back.
        assertEquals("", activity.publishPaymentID("sword", 500, "A sword", "Sword", "items/sword.png"));

        launch(new JohrenPerson("77", "Alice", "staff"));
        String paymentId = activity.publishPaymentID("sword", 500, "A sword", "Sword", "items/sword.png");
        assertFalse(paymentId.isEmpty());
        activity.openTransactionDialog();
        // The dialog is posted to the main looper, so the looper is idled before reading the
        // latest dialog; its message must name the item and its price.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.contains("Sword") && shown.contains("500"));

        assertEquals(JohrenPayment.STATUS_UNPAID, activity.getDmmPaymentStatus());
        // The status follows the SDK's record for the current payment id: unpaid until it is
        // marked paid.
        JohrenPayment.markPaid(paymentId);
        assertEquals(JohrenPayment.STATUS_PAID, activity.getDmmPaymentStatus());

        // The platform answers an error for a payment it does not know.
        activity.currentPayment = new JohrenPayment();
        // That error answer comes back from the activity as status 0.
        assertEquals(0, activity.getDmmPaymentStatus());
    }

    @Test
    public void openDrawerStopsTheGameAndItsTouches() {
        launch(null);
        // Sets the engine's init flag by hand, as GameTest's setUp does, before any touch is sent.
        ALSurfaceView._InitComplete = true;
        JohrenDrawerLayout drawer = activity.findViewById(R.id.activity_drawer_slide_root);
        assertTrue(drawer.getChildAt(1) instanceof TextView);

        drawer.openDrawer();
        assertFalse(ALSurfaceView.isUpdateEnabled());
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 4, 0));
        // The touch sent while the drawer is open reaches ALSetTouch zero times.
        assertEquals(0, Engine.count("ALSetTouch", 0, 3.0f, 4.0f, true));

        drawer.closeDrawer();
        assertTrue(ALSurfaceView.isUpdateEnabled());
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 4, 0));
        // Counts add up from the reset done at launch, so exactly 1 also confirms that the earlier
        // touch, sent while the drawer was open, was dropped.
        assertEquals(1, Engine.count("ALSetTouch", 0, 3.0f, 4.0f, true));
    }
}
