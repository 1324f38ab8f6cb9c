package com.android.billingclient.api;

/** Part of the billing stand-in (see BillingClient): the older form of a product's details. */
public class SkuDetails {
    private final String mSku;

    public SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
