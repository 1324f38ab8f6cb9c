/*
 * Robolectric shadows stand in for the native methods of four classes: each passes its method name
 * and arguments to receive, which appends a Call to the shared static list and prints it, so a
 * test can read that list or filter it by name through calls, oldest first. A Call prints its
 * arguments through Arrays.deepToString with the outer brackets cut off, so
 * mediaRouteChanged(true) turns the array [true] into the line "engine <-
 * mediaRouteChanged(true)".
 */
package engine;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the engine's native code, which this project does not hold: Robolectric shadows that
 * receive every native call of the project's classes, record it and print it as
 * "engine <- name(args)".
 */
public class Engine {
    /** One call that reached the engine. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String args = Arrays.deepToString(this.args);
            return name + "(" + args.substring(1, args.length() - 1) + ")";
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    /** The calls of that name, oldest first. */
    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    static synchronized void receive(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("engine <- " + call);
    }

    @Implements(className = "com.evrivel.ue4.MediaRouteObserver")
    public static class MediaRoute {
        @Implementation
        protected static void mediaRouteChanged(boolean isDefault) {
            receive("mediaRouteChanged", isDefault);
        }
    }

    @Implements(className = "com.meldelix.authentication.CaptchaViewControllerBridge")
    public static class Captcha {
        @Implementation
        protected static void captchaCompletedWithToken(String token) {
            receive("captchaCompletedWithToken", token);
        }

        @Implementation
        protected static void captchaFailed(int error, String errorMessage) {
            receive("captchaFailed", error, errorMessage);
        }
    }

    /** Extends ShadowService, as Robolectric expects of a service's shadow. */
    @Implements(className = "com.meldelix.messaging.MeldelixFirebaseMessagingService")
    public static class Push extends ShadowService {
        @Implementation
        protected static void nativeFCMRegisteredForRemoteNotifications(String token) {
            receive("nativeFCMRegisteredForRemoteNotifications", token);
        }

        @Implementation
        protected static void nativeFCMFailedToRegisterForRemoteNotifications(String message) {
            receive("nativeFCMFailedToRegisterForRemoteNotifications", message);
        }
    }

    @Implements(className = "com.meldelix.payments.GooglePlayBillingJava")
    public static class Billing {
        @Implementation
        protected static void acknowledgePurchaseResponse(long callbackPtr, BillingResult result, Purchase purchase) {
            receive("acknowledgePurchaseResponse", callbackPtr, result, purchase);
        }

        @Implementation
        protected static void billingServiceDisconnected(long callbackPtr) {
            receive("billingServiceDisconnected", callbackPtr);
        }

        @Implementation
        protected static void billingSetupFinished(long callbackPtr, BillingResult result) {
            receive("billingSetupFinished", callbackPtr, result);
        }

        @Implementation
        protected static void productDetailsResponse(long callbackPtr, BillingResult result, List<ProductDetails> productDetailsList) {
            receive("productDetailsResponse", callbackPtr, result, productDetailsList);
        }

        @Implementation
        protected static void skuDetailsResponse(long callbackPtr, BillingResult result, List<SkuDetails> skuDetailsList) {
            receive("skuDetailsResponse", callbackPtr, result, skuDetailsList);
        }

        @Implementation
        protected static void consumeResponse(long callbackPtr, BillingResult result, String purchaseToken) {
            receive("consumeResponse", callbackPtr, result, purchaseToken);
        }

        @Implementation
        protected static void invalidProductId(long callbackPtr, String productId) {
            receive("invalidProductId", callbackPtr, productId);
        }

        @Implementation
        protected static void launchBillingFlowResult(long callbackPtr, BillingResult result) {
            receive("launchBillingFlowResult", callbackPtr, result);
        }

        @Implementation
        protected static void playStoreVersionResult(long callbackPtr, String result) {
            receive("playStoreVersionResult", callbackPtr, result);
        }

        @Implementation
        protected static void purchasesUpdatedFailedValidation(long callbackPtr, BillingResult result, List<Purchase> purchases) {
            receive("purchasesUpdatedFailedValidation", callbackPtr, result, purchases);
        }

        @Implementation
        protected static void purchasesUpdatedPassedValidation(long callbackPtr, BillingResult result, List<Purchase> purchases) {
            receive("purchasesUpdatedPassedValidation", callbackPtr, result, purchases);
        }

        @Implementation
        protected static void queryPurchasesResult(long callbackPtr, BillingResult result, List<Purchase> purchases) {
            receive("queryPurchasesResult", callbackPtr, result, purchases);
        }

        @Implementation
        protected static void subscriptionsSupportedResult(long callbackPtr, BillingResult result) {
            receive("subscriptionsSupportedResult", callbackPtr, result);
        }
    }
}
