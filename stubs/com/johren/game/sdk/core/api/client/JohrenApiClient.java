// Plain stand-in for the game platform's SDK: the HTTP client its requests go through.
package com.johren.game.sdk.core.api.client;

import com.johren.game.sdk.osapi.makeRequest.JohrenMakeResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class JohrenApiClient {

    private static final JohrenApiClient instance = new JohrenApiClient();

    public static JohrenApiClient getInstance() {
        return instance;
    }

    /** Posts data as a UTF-8 form; returns the status and the answer's text, whatever the status. */
    public JohrenMakeResponse.Make post(String url, Map<String, String> data) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            form.append(form.length() == 0 ? "" : "&")
                .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(body);
            }
        }
        return new JohrenMakeResponse.Make(status, body.toString(StandardCharsets.UTF_8));
    }
}
