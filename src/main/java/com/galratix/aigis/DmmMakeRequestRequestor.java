/*
 * Sends a form post through the SDK: createRequest posts the stored postData map to the stored
 * URL, and callers subclass it to read the answer in onResponseReceived, as oauthLogin does.
 */
package com.galratix.aigis;

import com.johren.game.sdk.osapi.JohrenApi;
import com.johren.game.sdk.osapi.makeRequest.JohrenMakeRequest;
import com.johren.game.sdk.osapi.makeRequest.JohrenMakeResponse;

import java.util.HashMap;

public class DmmMakeRequestRequestor extends DmmAsyncRequestor<JohrenMakeRequest, JohrenMakeResponse> {

    private HashMap<String, String> postData;
    private String url;

    protected DmmMakeRequestRequestor(String url, HashMap<String, String> postData) {
        super();
        this.url = url;
        this.postData = postData;
    }

    @Override
    protected final JohrenMakeRequest createRequest() {
        return JohrenApi.getRequestApi().postMakeRequest(url, postData);
    }

    /**
     * Does nothing by default, so the response is ignored unless a subclass overrides this.
     */
    @Override
    protected void onResponseReceived(JohrenMakeResponse response) {
    }
}
