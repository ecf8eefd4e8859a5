// Plain stand-in for the game platform's SDK: the game server's answer to a make request.
package com.johren.game.sdk.osapi.makeRequest;

import com.johren.game.sdk.osapi.JohrenResponse;

public class JohrenMakeResponse extends JohrenResponse<JohrenMakeRequest> {

    private final Make make;

    public JohrenMakeResponse(Make make) {
        super(null);
        this.make = make;
    }

    public Make getMake() {
        return make;
    }

    public static class Make {

        private final int rc;
        private final String body;

        public Make(int rc, String body) {
            this.rc = rc;
            this.body = body;
        }

        public int getRc() {
            return rc;
        }

        public String getBody() {
            return body;
        }
    }
}
