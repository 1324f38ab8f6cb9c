/*
 * Answers every call at once from an in-memory Store shared per application context, where Play
 * Billing reaches the Play service. No call here checks isReady, whereas the real client answers
 * SERVICE_DISCONNECTED when it is not connected.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play Billing, which no registry here serves: the members GooglePlayBillingJava
 * calls, answering as a store where nobody pays. Connecting succeeds, both features are supported,
 * queries answer from the app's Store (empty unless a test's own call fills it), a launched flow is
 * cancelled by the user, acknowledging succeeds and consuming succeeds for an owned purchase.
 */
public class BillingClient {
    private static final Map<Context, Store> sStores = new WeakHashMap<>();

    private final Store mStore;
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(Store store, PurchasesUpdatedListener listener) {
        mStore = store;
        mListener = listener;
    }

    /** What the store holds for the app of this context. */
    public static synchronized Store store(Context context) {
        return sStores.computeIfAbsent(context.getApplicationContext(), app -> new Store());
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        // Reports success before startConnection returns; the real client connects to the Play
        // service asynchronously.
        listener.onBillingSetupFinished(ok());
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Gives OK for any feature, unlike Play Billing, where the answer depends on the device's
        // Play Store.
        return ok();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.mProductList) {
            for (ProductDetails product : mStore.mProducts) {
                if (product.getProductId().equals(asked.mProductId) && product.getProductType().equals(asked.mProductType)) {
                    found.add(product);
                }
            }
        }
        listener.onProductDetailsResponse(ok(), found);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (ProductDetails product : mStore.mProducts) {
            if (params.mSkusList.contains(product.getProductId()) && product.getProductType().equals(params.mType)) {
                found.add(new SkuDetails(product.getProductId()));
            }
        }
        listener.onSkuDetailsResponse(ok(), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Map.Entry<Purchase, String> purchase : mStore.mPurchases.entrySet()) {
            if (purchase.getValue().equals(params.mProductType)) {
                found.add(purchase.getKey());
            }
        }
        listener.onQueryPurchasesResponse(ok(), found);
    }

    /** The flow starts, and then the user cancels it: nobody pays. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown, unlike Play Billing; the cancel arrives only once the main
        // looper runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "canceled"), null);
            }
        });
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Ignores the params and always answers OK, whereas Play Billing sends the token to Google
        // Play.
        listener.onAcknowledgePurchaseResponse(ok());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Purchase purchase : mStore.mPurchases.keySet()) {
            if (purchase.getPurchaseToken().equals(params.mPurchaseToken)) {
                mStore.mPurchases.remove(purchase);
                listener.onConsumeResponse(ok(), params.mPurchaseToken);
                return;
            }
        }
        listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.mPurchaseToken);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            Store store = store(mContext);
            BillingClient client = new BillingClient(store, mListener);
            store.mClients.add(client);
            return client;
        }
    }

    /** The store's products and owned purchases: only a test's own calls add to them. */
    public static final class Store {
        final List<ProductDetails> mProducts = new ArrayList<>();
        final Map<Purchase, String> mPurchases = new LinkedHashMap<>();
        final List<BillingClient> mClients = new ArrayList<>();

        public void addProduct(ProductDetails product) {
            mProducts.add(product);
        }

        public void addPurchase(String productType, Purchase purchase) {
            mPurchases.put(purchase, productType);
        }

        /** Hands a purchase update to every client of this app, as the store does after a flow. */
        public void updatePurchases(BillingResult result, List<Purchase> purchases) {
            for (BillingClient client : mClients) {
                client.mListener.onPurchasesUpdated(result, purchases);
            }
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "productDetails";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
