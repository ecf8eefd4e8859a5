// Plain stand-in for the game platform's SDK: the answer to a payment request.
package com.johren.game.sdk.osapi.payment;

import com.johren.game.sdk.osapi.JohrenResponse;
import com.johren.game.sdk.osapi.model.JohrenPayment;

import java.util.List;

public class JohrenPaymentResponse extends JohrenResponse<JohrenPaymentRequest> {

    private final List<JohrenPayment> payments;

    public JohrenPaymentResponse(List<JohrenPayment> payments, String errorMessage) {
        super(errorMessage);
        this.payments = payments;
    }

    public List<JohrenPayment> getPayments() {
        return payments;
    }
}
