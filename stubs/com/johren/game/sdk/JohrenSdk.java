// Plain stand-in for the game platform's SDK: the calls the app makes, no platform behind them.
package com.johren.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.johren.game.sdk.core.api.client.JohrenApiClient;
import com.johren.game.sdk.osapi.model.JohrenPerson;
import com.johren.game.sdk.view.JohrenDrawerLayout;

public class JohrenSdk {

    private static JohrenApiClient httpClient = JohrenApiClient.getInstance();
    private static Context context;
    private static JohrenPerson player;

    public static void setDefaultHttpClient(JohrenApiClient client) {
        httpClient = client;
    }

    public static JohrenApiClient getDefaultHttpClient() {
        return httpClient;
    }

    /** Keeps the application context; the configuration resource holds nothing the stand-in reads. */
    public static void initialize(Context appContext, int xmlResource) {
        context = appContext.getApplicationContext();
    }

    /** Puts the SDK's menu into the activity's drawer layout (activity_drawer_slide_root) as its drawer. */
    public static void initalizeJohrenDrawerMenu(Activity activity) {
        int id = activity.getResources().getIdentifier("activity_drawer_slide_root", "id", activity.getPackageName());
        TextView menu = new TextView(activity);
        menu.setText("Menu");
        ((JohrenDrawerLayout) activity.findViewById(id)).setDrawer(menu);
    }

    /** The signed-in player, or null: none at first; a test's own call signs one in. */
    public static JohrenPerson getPlayer() {
        return player;
    }

    public static void signIn(JohrenPerson person) {
        player = person;
    }
}
