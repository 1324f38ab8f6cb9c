package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the billing stand-in (see BillingClient): a purchase as the store signs it, read from its
 * JSON ("purchaseToken", "purchaseState", "acknowledged").
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public int getPurchaseState() {
        // The stored value comes back unchanged here, with PURCHASED as its default, while the
        // billing library maps its stored code onto these constants.
        return mJson.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged");
    }

    @Override
    public String toString() {
        return "Purchase" + mOriginalJson;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
