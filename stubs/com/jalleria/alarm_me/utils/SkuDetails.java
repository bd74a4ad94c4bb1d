// Stand-in for the Play billing helper's product details (SkuDetails). With no store listing to
// read, the title is the SKU itself and the price is unknown (null).
package com.jalleria.alarm_me.utils;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getPrice() {
        return null;
    }
}
