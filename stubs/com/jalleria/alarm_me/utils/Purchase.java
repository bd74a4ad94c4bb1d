// Stand-in for the Play billing helper's purchase record (Purchase).
package com.jalleria.alarm_me.utils;

public class Purchase {
    private final String sku;
    private final long purchaseTime;

    Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Recorded purchases carry no developer payload.
     */
    public String getDeveloperPayload() {
        return null;
    }
}
