// Stand-in for the Answers add-to-cart event (Fabric).
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent {

    public AddToCartEvent() {
        super("AddToCart");
    }

    public AddToCartEvent putItemName(String itemName) {
        attributes.put("itemName", itemName);
        return this;
    }
}
