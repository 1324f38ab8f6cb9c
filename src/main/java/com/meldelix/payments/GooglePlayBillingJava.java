/*
 * Bridges the Android Play Billing library to native code. Each public request is posted to the
 * main thread and sent to a BillingClient there, and each asynchronous answer goes to a static
 * native method along with the stored callback pointer. That pointer also marks whether the object
 * is open: ifNotClosed runs work only while it is nonzero, and close zeroes it, drops queued
 * main-thread work and then ends the connection. Purchase updates are checked against an RSA
 * public key, so native code gets verified and unverified purchases separately. Queries covering
 * in-app and subscription products run both kinds at once and report one merged answer.
 */
package com.meldelix.payments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.Closeable;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements Closeable so the owner tears it down with close; after that, guarded callbacks stop
 * reaching native code and public calls post nothing.
 */
public class GooglePlayBillingJava implements Closeable {
    /**
     * Set only by the task the constructor posts to the main thread. Every use is inside a later
     * main-thread task, and the Handler runs tasks in posting order, so those uses see it already
     * built. If the constructor closed itself, it stays null, but then no task using it is ever
     * posted.
     */
    private BillingClient mBillingClient;
    /**
     * Null when the key could not be decoded; in that case the constructor has already closed the
     * object, so the verification code that reads this key is never set up.
     */
    private final PublicKey mGooglePlayPublicKey;
    /**
     * Handler on the main looper; every BillingClient call in this class goes through it, so those
     * calls run one at a time in posting order.
     */
    private final Handler mMainThread = new Handler(Looper.getMainLooper());
    /**
     * Opaque value supplied by native code and handed back on every native callback. Zero means
     * closed. It is only cleared inside a synchronized ifNotClosed, so reads made within
     * ifNotClosed never see it change partway through a callback.
     */
    private long mCallbackPtr;

    /**
     * Runs the work while holding this object's monitor, and only if the pointer is nonzero. It
     * returns whether the work ran. Holding the lock means close cannot clear the pointer while a
     * native callback is in progress. Nested calls are allowed because Java monitors are
     * reentrant.
     */
    private synchronized boolean ifNotClosed(Runnable runnable) {
        if (mCallbackPtr != 0) {
            runnable.run();
            return true;
        }
        return false;
    }

    /**
     * The key is expected as base64 of an X.509-encoded RSA public key. A failure while decoding
     * or building it does not throw to the caller. Instead the object closes itself, so the
     * client-building task below is never posted and every later public call does nothing.
     */
    public GooglePlayBillingJava(long callbackPtr, Context context, String base64PublicKey) {
        this.mCallbackPtr = callbackPtr;
        PublicKey publicKey;
        try {
            // Base64.decode throws on malformed base64, and generatePublic throws on bytes that
            // are not a valid key; both land in the catch below.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(
                new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (Throwable e) {
            System.err.println(e.getMessage());
            try {
                // Zeroes the pointer, so the queueMainThread call below posts nothing and
                // mBillingClient is never built.
                close();
            } catch (Throwable closeException) {
                // Ignore.
            }
            publicKey = null;
        }
        mGooglePlayPublicKey = publicKey;

        // The client is built on the main thread, not in the caller's thread, so that it is
        // created in the same queue as all the calls made on it later.
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                // Building does not connect; retryConnection must be called before the client can
                // serve queries.
                mBillingClient = BillingClient
                        .newBuilder(context)
                        .enablePendingPurchases()
                        .setListener(new PurchasesUpdatedListener() {
                            @Override
                            public void onPurchasesUpdated(final BillingResult billingResult,
                                                           final List<Purchase> purchases) {
                                // Updates that arrive after close are dropped; both report calls
                                // below also read the pointer, so they must not run with it
                                // zeroed.
                                ifNotClosed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each purchase is checked by verifying its signature,
                                        // decoded from base64, over the UTF-8 bytes of its
                                        // original JSON, using SHA1withRSA and the stored key. Any
                                        // exception leaves it unverified, so it goes to
                                        // badPurchases rather than being dropped.
                                        final List<Purchase> goodPurchases = new ArrayList<>();
                                        final List<Purchase> badPurchases = new ArrayList<>();
                                        // A null purchase list leaves both lists empty, which
                                        // still leads to a report below.
                                        if (purchases != null) {
                                            for (final Purchase purchase : purchases) {
                                                boolean purchaseVerified = false;
                                                try {
                                                    Signature signature = Signature.getInstance("SHA1withRSA");
                                                    signature.initVerify(mGooglePlayPublicKey);
                                                    signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
                                                    purchaseVerified = signature.verify(
                                                        Base64.decode(purchase.getSignature(), Base64.DEFAULT));
                                                } catch (Throwable e) {
                                                    System.err.println(e.getMessage());
                                                }
                                                if (purchaseVerified) {
                                                    goodPurchases.add(purchase);
                                                } else {
                                                    badPurchases.add(purchase);
                                                }
                                            }
                                        }

                                        // Acknowledgement is attempted only when the update itself
                                        // reported OK; other codes just pass through to the
                                        // reports below.
                                        switch (billingResult.getResponseCode()) {
                                            case BillingClient.BillingResponseCode.OK:
                                                for (final Purchase purchase : goodPurchases) {
                                                    // Only verified purchases in the PURCHASED state
                                                    // that are not yet acknowledged are acknowledged
                                                    // here, so pending or unverified purchases are left
                                                    // alone. Each acknowledgement's result goes to
                                                    // native code with the purchase it belongs to.
                                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                        if (!purchase.isAcknowledged()) {
                                                            mBillingClient.acknowledgePurchase(
                                                                AcknowledgePurchaseParams
                                                                    .newBuilder()
                                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                                    .build(),
                                                                new AcknowledgePurchaseResponseListener() {
                                                                    @Override
                                                                    public void onAcknowledgePurchaseResponse(
                                                                        final BillingResult billingResult) {
                                                                        // The acknowledgement answer can come after close,
                                                                        // so it is guarded like the other callbacks.
                                                                        ifNotClosed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                acknowledgePurchaseResponse(
                                                                                    mCallbackPtr, billingResult, purchase);
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            );
                                                        }
                                                    }
                                                }
                            		        }
                            		        // Reports the verified list when at least one purchase
                            		        // passed, or when none failed. So an update with no
                            		        // purchases still delivers its result code with an
                            		        // empty list. Example: 2 good and 1 bad gives both
                            		        // reports; 0 good and 1 bad gives only the failed
                            		        // report; 0 and 0 gives the passed report with an
                            		        // empty list.
                            		        if (!goodPurchases.isEmpty() || badPurchases.isEmpty()) {
                                		        // Posted as a separate main-thread event, not called
                                		        // inline, so native code runs outside this listener
                                		        // call.
                                		        queueMainThread(new Runnable() {
                                		        	@Override
                                		        	public void run() {
                                				        purchasesUpdatedPassedValidation(mCallbackPtr, billingResult, goodPurchases);
                                		        	}
                                		        });
                            		        }
                            		        // Posted after the passed report, so when one update
                            		        // has both kinds, native code sees the verified list
                            		        // first.
                            		        if (!badPurchases.isEmpty()) {
                            		        	queueMainThread(new Runnable() {
                            		        		@Override
                            		        		public void run() {
                                				        purchasesUpdatedFailedValidation(mCallbackPtr, billingResult, badPurchases);
                            		        		}
                            		        	});
                            		        }
                                    }
                                });
                    			}
                            }).build();
            }
        });
    }

    /**
     * Receives each acknowledgement result together with the purchase it was for.
     */
    private static native void acknowledgePurchaseResponse(
            long mCallbackPtr, BillingResult billingResult, Purchase purchase);


    /**
     * Forwarded when the billing service connection drops.
     */
    private static native void billingServiceDisconnected(long mCallbackPtr);

    /**
     * Forwarded once a startConnection attempt finishes, with its result.
     */
    private static native void billingSetupFinished(long mCallbackPtr, BillingResult result);

    /**
     * Sends every id twice, once as an in-app product and once as a subscription, in two
     * concurrent requests. It then hands the listener one merged list and one chosen result. A
     * local QueryState gathers the two answers, because they can arrive in either order.
     */
    private void queryProductDetailsBothTypes(final List<String> productIdList, final ProductDetailsResponseListener listener) {
        queueMainThread(new Runnable() {
            class QueryState {
                public List<ProductDetails> mInAppProductDetailsList = null;
                public BillingResult mInAppBillingResult = null;
                public List<ProductDetails> mSubsProductDetailsList = null;
                public BillingResult mSubsBillingResult = null;

                /**
                 * Does nothing until both answers are stored, so only the second arrival calls the
                 * listener. Both arrivals set their fields inside ifNotClosed, so the two updates
                 * are serialised by the object's lock.
                 */
                public void callListener() {
                    if (mInAppBillingResult == null || mSubsBillingResult == null) {
                        return;
                    } 
                    // The merged list holds the in-app products first, then the subscriptions.
                    ArrayList<ProductDetails> allProductDetails = new ArrayList<>();
                    allProductDetails.addAll(mInAppProductDetailsList);
                    allProductDetails.addAll(mSubsProductDetailsList);
                    // A subscription answer of OK or FEATURE_NOT_SUPPORTED defers to the in-app
                    // result, so devices without subscriptions still report in-app success. Any
                    // other subscription error is reported instead. Example: in-app OK with
                    // subscriptions SERVICE_UNAVAILABLE reports SERVICE_UNAVAILABLE, with whatever
                    // products did come back.
                    if (mSubsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ||
                        mSubsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onProductDetailsResponse(mInAppBillingResult, allProductDetails);
                    } else {
                        listener.onProductDetailsResponse(mSubsBillingResult, allProductDetails);
                    }
                }
            }
            @Override
            public void run() {
    
                final QueryState queryState = new QueryState();
                final List<QueryProductDetailsParams.Product> inAppProductList =
                    new ArrayList<QueryProductDetailsParams.Product>();
                final List<QueryProductDetailsParams.Product> subsProductList =
                    new ArrayList<QueryProductDetailsParams.Product>();
                // Each id is added to both lists; ids ["a","b"] give two products per request,
                // four lookups in all.
                for (String productId : productIdList) {
                    inAppProductList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
                    subsProductList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
                }
                
                QueryProductDetailsParams inAppQueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(inAppProductList)
                    .build();
                // Both requests are started back to back without waiting, so the listener fires
                // only after the slower of the two answers.
                mBillingClient.queryProductDetailsAsync(inAppQueryProductDetailsParams,
                    new ProductDetailsResponseListener() {             
            	        @Override
            	        public void onProductDetailsResponse(
            		        final BillingResult inAppBillingResult, final List<ProductDetails> inAppProductDetailsList) {
            		            ifNotClosed(new Runnable() {
            			            @Override
            			            public void run() {
                				        queryState.mInAppBillingResult = inAppBillingResult;
                				        queryState.mInAppProductDetailsList = inAppProductDetailsList;
                				        queryState.callListener();
            			            }
            		            });
            	                }
                });

                QueryProductDetailsParams subsQueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subsProductList)
                    .build();
                // The subscription half of the pair; its answer fills the other side of
                // queryState.
                mBillingClient.queryProductDetailsAsync(subsQueryProductDetailsParams,
                    new ProductDetailsResponseListener() {             
            	        @Override
            	        public void onProductDetailsResponse(
            		        final BillingResult subsBillingResult, final List<ProductDetails> subsProductDetailsList) {
            		        ifNotClosed(new Runnable() {
            			        @Override
            			        public void run() {
                				    queryState.mSubsBillingResult = subsBillingResult;
                				    queryState.mSubsProductDetailsList = subsProductDetailsList;
                				    queryState.callListener();
            			        }
            		        });
            	        }
                });
            }
        });
    }

    private static native void productDetailsResponse(
            long mCallbackPtr, BillingResult result, List<ProductDetails> productDetailsList);

    /**
     * The same paired in-app and subscription lookup as queryProductDetailsBothTypes, but for the
     * older SkuDetails API. It is used when the client reports that product details are
     * unsupported.
     */
    private void querySkuDetailsBothTypes(final List<String> skuList, final SkuDetailsResponseListener listener) {
        queueMainThread(new Runnable() {
            class QueryState {
                public List<SkuDetails> mInAppSkus = null;
                public BillingResult mInAppBillingResult = null;
                public List<SkuDetails> mSubsSkus = null;
                public BillingResult mSubsBillingResult = null;

                /**
                 * Fires only once both results are set, exactly as in the product-details version.
                 */
                public void callListener() {
                    if (mInAppBillingResult == null || mSubsBillingResult == null) {
                        return;
                    } 
                    List<SkuDetails> skus = new ArrayList<>();
                    // A null list from either answer contributes nothing rather than failing the
                    // merge.
                    if (mInAppSkus != null) {
                        skus.addAll(mInAppSkus);
                    }
                    if (mSubsSkus != null) {
                        skus.addAll(mSubsSkus);
                    }
                    // Same choice as the product-details path: the subscription result is reported
                    // only when it is an error other than FEATURE_NOT_SUPPORTED.
                    if (mSubsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ||
                        mSubsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onSkuDetailsResponse(mInAppBillingResult, skus);
                    } else {
                        listener.onSkuDetailsResponse(mSubsBillingResult, skus);
                    }
                }
            }
            @Override
            public void run() {
    
                final QueryState queryState = new QueryState();

                // Both SKU requests share one skuList and are issued together; either may answer
                // first.
                mBillingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build(),
            	    new SkuDetailsResponseListener() {             
            		    @Override
            		    public void onSkuDetailsResponse(final BillingResult inAppBillingResult,
            			        final List<SkuDetails> inAppSkus) {
                			queryState.mInAppBillingResult = inAppBillingResult;
                			queryState.mInAppSkus = inAppSkus;
                			queryState.callListener();
            		    }
                });

                mBillingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skuList).build(),
            	    new SkuDetailsResponseListener() {             
            		    @Override
            		    public void onSkuDetailsResponse(final BillingResult subsBillingResult,
            			        final List<SkuDetails> subsSkus) {
                			queryState.mSubsBillingResult = subsBillingResult;
                			queryState.mSubsSkus = subsSkus;
                			queryState.callListener();
            		    }
                });
            }
        });
    }

    /**
     * Receives the merged SkuDetails list when the older API is in use.
     */
    private static native void skuDetailsResponse(
            long mCallbackPtr, BillingResult result, List<SkuDetails> skuDetailsList);

    /**
     * Queue a function to run on the main thread as its own discrete event, as long as this
     * object has not been closed.
     */
    private void queueMainThread(final Runnable runnable) {
        // Checked both when posting and when the task runs, so nothing is posted after close, and
        // a task that reaches the front of the queue after close does nothing.
        ifNotClosed(new Runnable() {
            @Override
            public void run() {
                // Posting, not running inline, makes every request its own main-thread event, even
                // when called from the main thread or from inside another task.
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        ifNotClosed(runnable);
                    }
                });
            }
        });
    }

    @Override
    public void close() {
        // A second close finds the pointer already zero and does nothing.
        ifNotClosed(new Runnable() {
            @Override
            public void run() {
                // Cleared first, inside the lock, so any guarded callback that starts from now on
                // is skipped.
                mCallbackPtr = 0;
                // A null token removes every pending task of this Handler, including a constructor
                // task that has not yet built the client; in that case target below is null.
                mMainThread.removeCallbacksAndMessages(null);
                // Read now, because close may be called from any thread; the posted task only ends
                // the client this object had at that moment.
                final BillingClient target = mBillingClient;
                // Post an ending connection task after all other tasks on the main thread.
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null when the client was never built, for example after a key failure or
                        // when the build task was removed above.
                        if (target != null) {
                            target.endConnection();
                        }
                    }
                });
            }
        });
    }

    /**
     * Consumes the purchase with the given token on the main thread. Native code gets the result
     * and the token as reported by the library.
     */
    public void consumeAsync(final String purchaseToken) {
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(
                        ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(final BillingResult billingResult,
                                                          final String purchaseToken) {
                                ifNotClosed(new Runnable() {
                                    @Override
                                    public void run() {
                                        consumeResponse(mCallbackPtr, billingResult, purchaseToken);
                                    }
                                });
                            }
                        }
                );
            }
        });
    }

    /**
     * Receives each consume result with its purchase token.
     */
    private static native void consumeResponse(long mCallbackPtr, BillingResult billingResult,
                                               String purchaseToken);

    /**
     * Sent when a lookup succeeds but returns no entry whose id exactly matches the requested one.
     */
    private static native void invalidProductId(long mCallbackPtr, String productId);

    /**
     * Carries either a failed lookup result or the immediate result of starting the purchase
     * screen.
     */
    private static native void launchBillingFlowResult(long mCallbackPtr, BillingResult result);

    public void launchBillingFlow(final String productId, final String requestId, Activity activity) {
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                
                    // Any answer other than OK for PRODUCT_DETAILS selects the older SkuDetails
                    // path; otherwise the ProductDetails path is used.
                    if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                        .getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    
                        querySkuDetailsBothTypes(Collections.singletonList(productId), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult,
                                							 final List<SkuDetails> skuDetailsList) {
                					    ifNotClosed(new Runnable() {
                						    @Override
                						    public void run() {
                							    // A failed lookup is reported as the launch result
                							    // and nothing is launched.
                							    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                    launchBillingFlowResult(mCallbackPtr, billingResult);
                                                } else {
                                                    // Ids are compared exactly; the return after
                                                    // launching means invalidProductId below is reached
                                                    // only when nothing matched.
                                                    for (SkuDetails skuDetails : skuDetailsList) {
                                                        if (skuDetails.getSku().equals(productId)) {
                                                            final BillingResult result =
                                                                    mBillingClient.launchBillingFlow(
                                                                            activity,
                                                                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                                                                                    .setObfuscatedAccountId(requestId).build());
                                                            launchBillingFlowResult(
                                                                    mCallbackPtr, result);
                                                            return;
                                                        }
                                                    }
                                                    invalidProductId(mCallbackPtr, productId);
                                                }
                                            }
                                        });
                            }
                        });
                        
                    } else {
                        
                        queryProductDetailsBothTypes(Collections.singletonList(productId), new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(final BillingResult billingResult,
                                							     final List<ProductDetails> productDetailsList) {
                					    ifNotClosed(new Runnable() {
                						    @Override
                						    public void run() {
                							    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                    launchBillingFlowResult(mCallbackPtr, billingResult);
                                                } else {
                                                    // Exact id match, the same rule as the SKU path, so
                                                    // an id found under neither type ends in
                                                    // invalidProductId.
                                                    for (ProductDetails productDetails : productDetailsList) {
                                                        if (productDetails.getProductId().equals(productId)) {
                                                        	BillingFlowParams.ProductDetailsParams.Builder productDetailsParams =
                                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                    .setProductDetails(productDetails);
                                                        	// Subscriptions need an offer token to launch. Only
                                                        	// the first offer's token is used; a subscription
                                                        	// with no offers is reported as an invalid id and
                                                        	// nothing is launched.
                                                        	if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                                                        		List<ProductDetails.SubscriptionOfferDetails> offers =
                                                        		    productDetails.getSubscriptionOfferDetails();
                                                        		if ((offers == null) || offers.isEmpty()) {
                                                        			System.err.println("Product type is subscription," +
                                                        			    " but no subscription offers found.");
                                                                    invalidProductId(mCallbackPtr, productId);
                                                                    return;
                                                        		}
                                                        	    // TODO : Manage several offers
                                                        		productDetailsParams.setOfferToken(
                                                        		    productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                                                        	}
                                                            // launchBillingFlow answers at once, on this thread,
                                                            // with whether the screen could be started; that
                                                            // answer is what goes to native code.
                                                            final BillingResult result =
                                                                    mBillingClient.launchBillingFlow(
                                                                            activity,
                                                                            BillingFlowParams.newBuilder()
                                                                                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams.build()))
                                                                                .setObfuscatedAccountId(requestId).build());
                                                            launchBillingFlowResult(
                                                                    mCallbackPtr, result);
                                                            return;
                                                        }
                                                    }
                                                    invalidProductId(mCallbackPtr, productId);
                                                }
                                            }
                                        });
                            }
                        });
                        
                    }
                
            }
        });
    }

    /**
     * Receives the version name, or null when it could not be read.
     */
    private static native void playStoreVersionResult(long mCallbackPtr, String result);

    /**
     * Reads the installed version name of the package named in the call from the package manager.
     * Any failure, such as the package not being installed, is reported as null rather than
     * thrown.
     */
    public void queryPlayStoreVersion(final Context context) {
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                ifNotClosed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs while holding the lock, so the pointer passed to either native call
                        // cannot be cleared between the check and the call.
                        try {
                            playStoreVersionResult(mCallbackPtr,
                                    context
                                            .getPackageManager()
                                            .getPackageInfo("com.android.vending", PackageManager.GET_META_DATA)
                                            .versionName
                            );
                        } catch (Throwable e) {
                            playStoreVersionResult(mCallbackPtr, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each id is queried as both in-app and subscription, and one merged list is reported.
     */
    public void queryProductDetailsAsync(final List<String> productIdList) {
        // The feature check picks the API. Native code therefore gets skuDetailsResponse on older
        // clients and productDetailsResponse otherwise, never both for one request.
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                    .getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    
                    // Each id is looked up under both product types, and the merged list is
                    // forwarded unchanged.
                    querySkuDetailsBothTypes(productIdList, new SkuDetailsResponseListener() {

            		    @Override
            		    public void onSkuDetailsResponse(final BillingResult billingResult,
            			                                 final List<SkuDetails> skuDetailsList) {
                			ifNotClosed(new Runnable() {
                				@Override
                				public void run() {
                    				skuDetailsResponse(mCallbackPtr, billingResult, skuDetailsList);
                				}
               			    });
            		    }
            	    });
            	    
                } else {

                    // Same paired lookup through the newer API; the chosen result and the merged
                    // list go straight to native code.
                    queryProductDetailsBothTypes(productIdList, new ProductDetailsResponseListener() {

            	        @Override
            	        public void onProductDetailsResponse(
            	        	final BillingResult billingResult, final List<ProductDetails> productDetailsList) {
            		        ifNotClosed(new Runnable() {
            			        @Override
            			        public void run() {
                				    productDetailsResponse(mCallbackPtr, billingResult, productDetailsList);
            			        }
            		        });
            	        }
                    });

                }
            }
        });
    }

    /**
     * Asks for owned in-app purchases and subscriptions at once and reports one merged list
     * through queryPurchasesResult. Unlike the update listener, this path does not sort purchases
     * by signature; the list goes to native code as returned.
     */
    public void queryPurchasesAsync() {
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                class QueryState {
                    public List<Purchase> mInAppPurchasesList = null;
                    public BillingResult mInAppBillingResult = null;
                    public List<Purchase> mSubsPurchasesList = null;
                    public BillingResult mSubsBillingResult = null;

                    /**
                     * Waits for both answers; whichever arrives second triggers the single native
                     * report.
                     */
                    public void callListener() {
                        if (mInAppBillingResult == null || mSubsBillingResult == null) {
                            return;
                        } 
                        // In-app purchases come first in the merged list, then subscriptions.
                        ArrayList<Purchase> allPurchase = new ArrayList<>();
                        allPurchase.addAll(mInAppPurchasesList);
                        allPurchase.addAll(mSubsPurchasesList);
                        // Same result choice as the detail queries: a subscription error other
                        // than FEATURE_NOT_SUPPORTED replaces the in-app result.
                        if (mSubsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ||
                            mSubsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                		    queryPurchasesResult(mCallbackPtr, mInAppBillingResult, allPurchase);
                        } else {
                		    queryPurchasesResult(mCallbackPtr, mSubsBillingResult, allPurchase);
                        }
                    }
                }
                final QueryState queryState = new QueryState();


                QueryPurchasesParams inAppQueryParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                // Both queries are issued without waiting for each other; each stores its half
                // inside ifNotClosed before checking for completion.
                mBillingClient.queryPurchasesAsync(inAppQueryParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
            	        ifNotClosed(new Runnable() {
                	        @Override
                	        public void run() {
                    		    queryState.mInAppPurchasesList = purchases;
                    		    queryState.mInAppBillingResult = billingResult;
                    		    queryState.callListener();
                	        }
            	        });
            	    }
                });
        

                QueryPurchasesParams subsQueryParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                mBillingClient.queryPurchasesAsync(subsQueryParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
            	        ifNotClosed(new Runnable() {
                	        @Override
                	        public void run() {
                    		    queryState.mSubsPurchasesList = purchases;
                    		    queryState.mSubsBillingResult = billingResult;
                    		    queryState.callListener();
                	        }
            	        });
            	    }
                });
            }
        });
    }

    /**
     * Receives purchases whose signature check failed or threw.
     */
    private static native void purchasesUpdatedFailedValidation(
            long callbackPtr, BillingResult result, List<Purchase> purchases);

    /**
     * Receives purchases whose signature verified, possibly an empty list.
     */
    private static native void purchasesUpdatedPassedValidation(
            long mCallbackPtr, BillingResult result, List<Purchase> purchases);

    /**
     * Receives the merged owned-purchase list and the chosen result.
     */
    private static native void queryPurchasesResult(
            long mCallbackPtr, BillingResult result, List<Purchase> purchases);

    /**
     * Forwards the client's immediate answer for the SUBSCRIPTIONS feature, which it returns
     * without a callback.
     */
    public void querySubscriptionsSupported() {
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                BillingResult result =
                    	mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            	subscriptionsSupportedResult(mCallbackPtr, result);
            }
        });
    }

    /**
     * Starts a connection unless the client is already ready, so repeated calls while connected do
     * nothing. Setup and disconnect events are forwarded to native code, which decides whether to
     * call this again.
     */
    public void retryConnection() {
        queueMainThread(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient.isReady()) {
                    return;
                }
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // A dropped connection is only reported; reconnecting is left to whoever
                        // calls retryConnection next.
                        ifNotClosed(new Runnable() {
                            @Override
                            public void run() {
                                billingServiceDisconnected(mCallbackPtr);
                            }
                        });
                    }

                    @Override
                    public void onBillingSetupFinished(final BillingResult result) {
                        // ifNotClosed returns false once closed. A setup that finishes after close
                        // is ended here rather than reported, because close's endConnection may
                        // already have run before this connection was established.
                        if (!ifNotClosed(new Runnable() {
                            @Override
                            public void run() {
                                billingSetupFinished(mCallbackPtr, result);
                            }
                        })) {
                            mBillingClient.endConnection();
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives the SUBSCRIPTIONS feature check result.
     */
    private static native void subscriptionsSupportedResult(long mCallbackPtr, BillingResult result);
}
