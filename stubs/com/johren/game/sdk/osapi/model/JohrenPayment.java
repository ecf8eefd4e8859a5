// Plain stand-in for the game platform's SDK: a payment, kept by the stand-in; nothing is charged.
package com.johren.game.sdk.osapi.model;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JohrenPayment {

    public static final int STATUS_UNPAID = 1;
    public static final int STATUS_PAID = 2;

    private static final Map<String, JohrenPayment> kept = new ConcurrentHashMap<>();

    private final List<JohrenPaymentItem> paymentItems = new ArrayList<>();
    private String paymentId;
    private String callbackUrl;
    private String finishPageUrl;
    private String message;
    private int status = STATUS_UNPAID;

    /** Keeps the payment under a new unique id. */
    public static JohrenPayment keep(JohrenPayment payment) {
        payment.paymentId = UUID.randomUUID().toString();
        kept.put(payment.paymentId, payment);
        return payment;
    }

    /** The kept payment, or null for an unknown id. */
    public static JohrenPayment find(String paymentId) {
        return paymentId == null ? null : kept.get(paymentId);
    }

    /** Only a test's own call marks a payment paid. */
    public static void markPaid(String paymentId) {
        kept.get(paymentId).status = STATUS_PAID;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setFinishPageUrl(String finishPageUrl) {
        this.finishPageUrl = finishPageUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<JohrenPaymentItem> getPaymentItems() {
        return paymentItems;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public int getStatus() {
        return status;
    }

    /** Shows the items' names and the total price in a dialog that only closes. */
    public void openTransactionDialog(Activity activity) {
        StringBuilder text = new StringBuilder();
        long total = 0;
        for (JohrenPaymentItem item : paymentItems) {
            text.append(item.itemName).append('\n');
            total += (long) item.unitPrice * item.quantity;
        }
        text.append("Total: ").append(total);
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
