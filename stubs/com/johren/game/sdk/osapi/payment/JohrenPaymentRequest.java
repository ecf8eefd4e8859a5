// Plain stand-in for the game platform's SDK: posts a payment, or asks for a kept one's status.
package com.johren.game.sdk.osapi.payment;

import com.johren.game.sdk.JohrenSdk;
import com.johren.game.sdk.osapi.JohrenRequest;
import com.johren.game.sdk.osapi.model.JohrenPayment;

import java.io.IOException;
import java.util.Collections;

public class JohrenPaymentRequest extends JohrenRequest<JohrenPaymentResponse> {

    private final JohrenPayment payment;
    private final String paymentId;

    /** With a payment it is posted and kept; else the payment kept under paymentId is answered. */
    public JohrenPaymentRequest(JohrenPayment payment, String paymentId) {
        this.payment = payment;
        this.paymentId = paymentId;
    }

    /** A payment is posted only for a signed-in player. */
    @Override
    public JohrenPaymentResponse execute() throws IOException {
        if (payment != null && JohrenSdk.getPlayer() == null) {
            return new JohrenPaymentResponse(null, "No player is signed in.");
        }
        JohrenPayment answer = payment != null ? JohrenPayment.keep(payment) : JohrenPayment.find(paymentId);
        return answer == null ? new JohrenPaymentResponse(null, "Unknown payment: " + paymentId)
                : new JohrenPaymentResponse(Collections.singletonList(answer), null);
    }
}
