// Plain stand-in for the game platform's SDK: its base activity and the sign-in callbacks it offers.
package com.johren.game.sdk.app;

import android.app.Activity;

public abstract class JohrenActionbarActivity extends Activity {

    public void onJohrenAutoAuthSuccess(String jsonStr) {
    }

    public void onJohrenAutoAuthFailed(String jsonStr) {
    }

    public void onJohrenAuthSuccess(String jsonStr) {
    }

    public void onJohrenAuthFailed(String jsonStr) {
    }
}
