/*
 * Holds only an id, a type and offer tokens and is built directly; Play Billing's details come
 * from queries and carry prices and titles.
 */
package com.android.billingclient.api;

import java.util.List;

/** Part of the billing stand-in (see BillingClient): a product the store sells. */
public class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    /** The offers are null for an in-app product. */
    public ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        mProductId = productId;
        mProductType = productType;
        mSubscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + mProductId + ", " + mProductType + ")";
    }

    public static final class SubscriptionOfferDetails {
        private final String mOfferToken;

        public SubscriptionOfferDetails(String offerToken) {
            mOfferToken = offerToken;
        }

        public String getOfferToken() {
            return mOfferToken;
        }
    }
}
