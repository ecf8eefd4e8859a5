// Plain stand-in for the game platform's SDK: one item of a payment.
package com.johren.game.sdk.osapi.model;

public class JohrenPaymentItem {

    String itemId;
    String itemName;
    int unitPrice;
    int quantity;
    String imageUrl;
    String description;

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
