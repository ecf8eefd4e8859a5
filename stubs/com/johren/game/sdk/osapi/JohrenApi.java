// Plain stand-in for the game platform's SDK: the profile, make-request and payment calls.
package com.johren.game.sdk.osapi;

import com.johren.game.sdk.JohrenSdk;
import com.johren.game.sdk.osapi.makeRequest.JohrenMakeRequest;
import com.johren.game.sdk.osapi.model.JohrenPayment;
import com.johren.game.sdk.osapi.model.JohrenPerson;
import com.johren.game.sdk.osapi.payment.JohrenPaymentRequest;
import com.johren.game.sdk.osapi.people.JohrenPeopleResponse;

import java.util.Collections;
import java.util.HashMap;

public class JohrenApi {

    public static RequestApi getRequestApi() {
        return new RequestApi();
    }

    public static BatchApi getBatchApi() {
        return new BatchApi();
    }

    public static class RequestApi {

        /** Answers the signed-in player, or fails when there is none. */
        public JohrenRequest<JohrenPeopleResponse> requestProfile() {
            return new JohrenRequest<JohrenPeopleResponse>() {
                @Override
                public JohrenPeopleResponse execute() {
                    JohrenPerson player = JohrenSdk.getPlayer();
                    return player == null ? new JohrenPeopleResponse(null, "No player is signed in.")
                            : new JohrenPeopleResponse(Collections.singletonList(player), null);
                }
            };
        }

        public JohrenMakeRequest postMakeRequest(String url, HashMap<String, String> data) {
            return new JohrenMakeRequest(url, data);
        }

        public JohrenPaymentRequest postPayment(JohrenPayment payment) {
            return new JohrenPaymentRequest(payment, null);
        }
    }

    public static class BatchApi {

        public JohrenPaymentRequest requestPayment(String userId, String paymentId) {
            return new JohrenPaymentRequest(null, paymentId);
        }
    }
}
