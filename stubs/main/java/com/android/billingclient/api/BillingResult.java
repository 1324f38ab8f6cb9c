package com.android.billingclient.api;

/** Part of the billing stand-in (see BillingClient): a response code and its message. */
public class BillingResult {
    private final int mResponseCode;
    private final String mDebugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(" + mResponseCode + ", " + mDebugMessage + ")";
    }
}
