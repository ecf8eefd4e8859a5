// Plain stand-in for the game platform's SDK: its proxy to the game server, a form post over HTTP.
package com.johren.game.sdk.osapi.makeRequest;

import com.johren.game.sdk.JohrenSdk;
import com.johren.game.sdk.osapi.JohrenRequest;

import java.io.IOException;
import java.util.Map;

public class JohrenMakeRequest extends JohrenRequest<JohrenMakeResponse> {

    private final String url;
    private final Map<String, String> data;

    public JohrenMakeRequest(String url, Map<String, String> data) {
        this.url = url;
        this.data = data;
    }

    /** Succeeds with the server's status and text; a failed connection is the IOException. */
    @Override
    public JohrenMakeResponse execute() throws IOException {
        return new JohrenMakeResponse(JohrenSdk.getDefaultHttpClient().post(url, data));
    }
}
