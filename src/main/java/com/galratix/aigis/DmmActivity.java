/*
 * Connects the game activity to the Johren SDK: it loads the player profile, logs the player into
 * the game server, creates payments and reports their status. onCreate reads server settings from
 * resources, builds the layout, blocks on the profile request and then sets up the navigation
 * drawer. Opening the drawer pauses game updates and closing it resumes them. Network work runs on
 * a worker thread that the calling method joins, so each public call returns only once its answer
 * is in, and results pass back through fields. The login, payment and status methods depend on
 * playerProfile and currentPayment having been set by earlier calls.
 */
package com.galratix.aigis;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galratix.aigis.common.activity.AigisMainActivity;
import com.johren.game.sdk.JohrenSdk;
import com.johren.game.sdk.osapi.JohrenApi;
import com.johren.game.sdk.osapi.makeRequest.JohrenMakeResponse;
import com.johren.game.sdk.osapi.model.JohrenPayment;
import com.johren.game.sdk.osapi.model.JohrenPaymentItem;
import com.johren.game.sdk.osapi.model.JohrenPerson;
import com.johren.game.sdk.osapi.payment.JohrenPaymentRequest;
import com.johren.game.sdk.osapi.payment.JohrenPaymentResponse;
import com.johren.game.sdk.osapi.people.JohrenPeopleResponse;
import com.johren.game.sdk.view.JohrenDrawerLayout;
import com.johren.game.sdk.view.JohrenDrawerListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class DmmActivity extends AigisMainActivity {

    /**
     * Null until initializeDmmSDK loads it, and stays null if that request fails or returns no
     * person; the getters then return empty strings.
     */
    protected JohrenPerson playerProfile;
    protected String makeRequestCallbackEndpoint;
    protected String paymentCallbackEndpoint;
    /**
     * Set by a successful publishPaymentID and not cleared by a failed one, so after a failure it
     * still holds the previous payment.
     */
    protected JohrenPayment currentPayment;
    /**
     * A field rather than a local so the worker thread in publishPaymentID can hand its result
     * back to the waiting caller.
     */
    protected JohrenPaymentResponse paymentResponse;
    /**
     * Marks that initializeDmmSDK has been called, not that it succeeded;
     * getDmmSdkInitializingStatus tells the two apart.
     */
    protected Boolean isDmmSDKInitialized = false;

    /**
     * Fetches the profile on a worker thread and joins it, so the method returns only after the
     * request has finished or failed.
     */
    protected void initializeDmmSDK() {
        isDmmSDKInitialized = true;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Get the player profile.
                    JohrenPeopleResponse playerProfileResponse = JohrenApi.getRequestApi().requestProfile().execute();

                    if (playerProfileResponse.isSuccess()) {
                        // Takes the first person; an empty list throws here and is caught below,
                        // leaving playerProfile null.
                        playerProfile = playerProfileResponse.getPersons().get(0);
                    } else {
                        Log.e("Aigis", playerProfileResponse.getErrorMessage());
                    }
                } catch (Exception e) {
                    Log.e("Aigis", "DmmError", e);
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so they already hold their values while the parent's
        // onCreate runs.
        this.gameType = this.getString(R.string.game_type);
        this.gameServerName = this.getString(R.string.game_server_name);
        this.gameAssetsUrl = this.getString(R.string.game_assets_url);
        this.makeRequestCallbackEndpoint = this.getString(R.string.make_request_callback_endpoint);
        this.paymentCallbackEndpoint = this.getString(R.string.payment_callback_endpoint);

        super.onCreate(savedInstanceState);

        // The content view must be set first, because both the game view container and the drawer
        // root are looked up in it.
        setContentView(R.layout.activity_main);
        ((FrameLayout) (findViewById(R.id.aigis_view))).addView(GetLayout());
        // Blocks onCreate until the profile request ends, before the drawer is set up.
        initializeDmmSDK();
        initializeNavigationDrawer();
    }

    private JohrenDrawerLayout drawerLayout;

    /***
     * Load the navigation drawer.
     */
    private void initializeNavigationDrawer() {
        drawerLayout = (JohrenDrawerLayout) findViewById(R.id.activity_drawer_slide_root);
        JohrenSdk.initalizeJohrenDrawerMenu(this);

        /***
         *  Event handler for handling touch events.
         */
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pass the touch on to the game while it is updating.
                if (isUpdateEnabled()) {
                    ((Activity) v.getContext()).onTouchEvent(event);
                }

                // Ensure that the event is properly processed
                return drawerLayout.onTouchEvent(event);
            }
        });

        // Because opening the drawer stops updates, touches stop reaching the game while the
        // drawer is open, and closing it starts them again.
        JohrenDrawerListener drawerListener = new JohrenDrawerListener(drawerLayout) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Raises the drawer above the game view while it slides.
                drawerLayout.bringChildToFront(drawerView);

                // Lay the drawer out again so the change shows
                drawerLayout.requestLayout();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                StopUpdate();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                DmmActivity.StartUpdate();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        drawerLayout.addDrawerListener(drawerListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /***
     * Display name of the player, or empty if the profile is not loaded.
     */
    public String getPlayerName() {
        return playerProfile == null ? "" : playerProfile.getDisplayName();
    }

    /**
     * Returns the display name, the same value as getPlayerName; oauthLogin sends it as the UI
     * field.
     */
    public String getPlayerIDName() {
        return playerProfile == null ? "" : playerProfile.getDisplayName();
    }

    public String getPlayerType() {
        return playerProfile == null ? "" : playerProfile.getUserType();
    }

    // Runs the user authentication on a separate thread and waits for it.
    public int login(final String serverUrl) {

        // Cleared first so a failed attempt leaves them empty rather than holding an earlier
        // login.
        aigisUserID = "";
        aigisUserKey = "";

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                oauthLogin(serverUrl);
            }
        });
        thread.start();
        try {
            thread.join();
            // 1 only means the attempt finished; success shows as a non-empty aigisUserID and
            // aigisUserKey.
            return 1;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached only when the wait is interrupted.
        return -1;
    }

    /***
     * Sends the player's id and type to the game server's login endpoint
     * and stores the returned user id and session id.
     */
    private void oauthLogin(String serverUrl) {

        // Plain concatenation with no separator: a serverUrl of "srv/" and an endpoint of "login"
        // give "srv/login".
        String loginUrl = String.format("%s%s", serverUrl, makeRequestCallbackEndpoint);

        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("UI", this.getPlayerIDName());
        postData.put("UT", this.getPlayerType());

        // executeRequest runs the request on its own thread and joins it, so the fields are set
        // before this method returns.
        DmmMakeRequestRequestor requestor = new DmmMakeRequestRequestor(
                loginUrl,
                postData
        ) {
            @Override
            protected void onResponseReceived(JohrenMakeResponse response) {
                // isSuccess covers the SDK call; getRc is the HTTP status the game server answered
                // with, and only 200 has its body parsed.
                if (response.isSuccess()) {
                    int status = response.getMake().getRc();
                    String body = response.getMake().getBody();

                    if (status == 200) { // HTTP status code
                        // JSON -> Value Object
                        @SuppressWarnings("unchecked")
                        Map<String, Object> result = (Map<String, Object>) JSON.decode(body);
                        // UI is read with toString, so a numeric or string id both work; a missing
                        // UI key or a non-string SessionID throws here, and the requestor passes
                        // that to onExceptionOccurred, which does nothing by default.
                        aigisUserID = result.get("UI").toString();
                        aigisUserKey = (String) result.get("SessionID");
                    } else {
                        Log.e("Aigis", String.format("ログイン失敗、status=%d, body=%s", status, body));
                    }
                } else {
                    Log.e("Aigis", response.getErrorMessage());
                }
            }
        };

        requestor.executeRequest();
    }

    /** Creates a payment for one item and returns its payment id, or an empty string on failure. */
    public String publishPaymentID(final String itemId, final int price, final String description, final String itemName, final String imagePath) {
        // Reset so that a failed call does not see the previous call's response.
        paymentResponse = null;
        Thread thread = new Thread() {
            // on a new thread as it waits for response.
            public void run() {
                try {
                    // The image URL is gameAssetsUrl followed directly by imagePath, with no
                    // separator added.
                    String itemImageURL = String.format("%s%s", gameAssetsUrl, imagePath);

                    JohrenPayment payment = new JohrenPayment();
                    // The payment callback goes to gameServerName followed by
                    // paymentCallbackEndpoint.
                    payment.setCallbackUrl(String.format("%s%s", gameServerName, paymentCallbackEndpoint));
                    payment.setFinishPageUrl("");
                    payment.setMessage("");

                    JohrenPaymentItem item = new JohrenPaymentItem();
                    item.setItemId(itemId);
                    item.setItemName(itemName);
                    item.setUnitPrice(price);
                    // Each payment holds one unit of one item.
                    item.setQuantity(1);
                    item.setImageUrl(itemImageURL);
                    item.setDescription(description);
                    payment.getPaymentItems().add(item);

                    JohrenPaymentRequest paymentRequest = JohrenApi.getRequestApi().postPayment(payment);
                    try {
                        paymentResponse = paymentRequest.execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Log.e("Aigis", "DmmError", e);
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only the first listed payment is used; its id is returned and it becomes currentPayment
        // for the dialog and status calls.
        if (paymentResponse != null && paymentResponse.isSuccess()) {
            List<JohrenPayment> payments = paymentResponse.getPayments();
            if (payments.size() > 0) {
                currentPayment = payments.get(0);
                return currentPayment.getPaymentId();
            }
        }
        // Reached when the request threw, the answer was an error or it listed no payment;
        // currentPayment keeps its old value.
        return "";
    }

    /** To display the item and price of the current payment. */
    public void openTransactionDialog() {
        // Does nothing until a payment has been published.
        if (currentPayment == null) {
            return;
        }
        currentPayment.openTransactionDialog(this);
    }

    /** To request the status of the payment purchased by the player. */
    public int getDmmPaymentStatus() {
        JohrenPaymentResponse batchApiResponse = null;
        // Runs on the calling thread with no retry, and needs a loaded playerProfile and a
        // currentPayment from publishPaymentID.
        JohrenPaymentRequest paymentRequest = JohrenApi.getBatchApi().requestPayment(playerProfile.getId(), currentPayment.getPaymentId());
        try {
            batchApiResponse = paymentRequest.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (batchApiResponse != null && batchApiResponse.isSuccess() && batchApiResponse.getPayments().size() > 0) {
            return batchApiResponse.getPayments().get(0).getStatus();
        }
        // Reached when execute threw an IOException, or the answer is an error or holds no payment.
        return 0; /* Status=None */
    }

    /** To get the initializing status of the SDK. */
    public int getDmmSdkInitializingStatus() {
        // Statuses to return.
        if (!isDmmSDKInitialized) {
            // -100 means initializeDmmSDK has not been called yet.
            return -100;
        }
        if (playerProfile == null) {
            // -101 means it has run but the profile request failed or returned no person; 0 means
            // the profile is loaded.
            return -101;
        }
        return 0;
    }
}
