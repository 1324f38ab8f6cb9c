package com.android.billingclient.api;

import java.util.List;

/** Part of the billing stand-in (see BillingClient): the older form of a product query. */
public class SkuDetailsParams {
    final String mType;
    final List<String> mSkusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        mType = type;
        mSkusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String mType;
        private List<String> mSkusList;

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            mSkusList = skusList;
            return this;
        }

        /**
         * An unset type or list builds here, while the billing library throws
         * IllegalArgumentException.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(mType, mSkusList);
        }
    }
}
