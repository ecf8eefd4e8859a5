/*
 * Sets up the Johren SDK when the process starts: it registers the SDK's shared API client as the
 * default HTTP client, then initializes the SDK from its XML configuration.
 */
package com.galratix.aigis;

import android.app.Application;
import android.os.Handler;

import com.johren.game.sdk.JohrenSdk;
import com.johren.game.sdk.core.api.client.JohrenApiClient;

public class DmmMainApplication extends Application {

	private Handler handler = new Handler();
	static public boolean ErrorFlag = false;

	@Override
	public void onCreate() {
		super.onCreate();
		JohrenSdk.setDefaultHttpClient(JohrenApiClient.getInstance());	
		JohrenSdk.initialize(this, R.xml.dmm_asdk_configuration);
	}

}
