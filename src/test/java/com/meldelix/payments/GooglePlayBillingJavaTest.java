/*
 * Drives GooglePlayBillingJava against the billing stub under Robolectric and checks the callbacks
 * it sends to the engine, which are read back from Engine.calls. Each test fills the app's Store,
 * connects with connect(), calls the bridge, then runs the main looper with idle() before reading
 * calls, because the stub posts its cancelled-flow answer there. Purchases are signed with a fresh
 * RSA key whose public half is given to the bridge, so a purchase signed with any other key lands
 * in the failed list. answer() asserts that a named callback arrived exactly once and carries
 * POINTER first.
 */
package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.evrivel.ue4.GameActivity;

import engine.Engine;
import engine.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingJavaTest {
    /**
     * Handed to the bridge and expected back as the first argument of each engine callback that
     * answer() reads.
     */
    private static final long POINTER = 77L;

    private GameActivity activity;
    private BillingClient.Store store;
    private KeyPair keys;

    @Before
    public void start() throws Exception {
        activity = Host.start();
        // store() is keyed on the application context, so this is the Store that any BillingClient
        // built from this activity reads; Host.start must run first to provide the activity.
        store = BillingClient.store(activity);
        // A fresh 1024-bit RSA pair for each test: its public half goes to the bridge, and its
        // private half signs purchases in purchase().
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // Engine.calls is static and outlives a test, so it is emptied here to keep one test's
        // callbacks from counting in the next.
        Engine.calls.clear();
    }

    private GooglePlayBillingJava connect() {
        GooglePlayBillingJava billing = new GooglePlayBillingJava(POINTER, activity,
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        billing.retryConnection();
        // Lets any work the bridge posted to the main looper finish, so billingSetupFinished is
        // recorded before a test reads it.
        idle();
        return billing;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one call of that name, with the pointer it must carry. */
    private static Object[] answer(String name) {
        List<Engine.Call> calls = Engine.calls(name);
        // The name is the assertion message, so a failure names the callback that was missing or
        // repeated.
        assertEquals(name, 1, calls.size());
        assertEquals(POINTER, calls.get(0).args[0]);
        return calls.get(0).args;
    }

    private static int code(Object result) {
        // Callbacks pass the BillingResult object itself, so its code is read through a cast.
        return ((BillingResult) result).getResponseCode();
    }

    private static Purchase purchase(String token, boolean acknowledged, PrivateKey signer) throws Exception {
        // purchaseState 1 is PURCHASED in the stub, and the token is what consume and acknowledge
        // look purchases up by.
        String json = "{\"productId\":\"gems_100\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":1,"
                + "\"acknowledged\":" + acknowledged + "}";
        // Signs the exact UTF-8 JSON bytes with SHA1withRSA, so signing with another key gives a
        // signature that fails against the bridge's public key.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.DEFAULT));
    }

    @Test
    public void aProductIsFoundAndItsFlowEndsUnpaid() {
        store.addProduct(new ProductDetails("gems_100", BillingClient.ProductType.INAPP, null));
        GooglePlayBillingJava billing = connect();
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer("billingSetupFinished")[1]));

        // The flow is launched with no idle after the query; the stub answers the query before it
        // returns, so gems_100 is already known when the flow launches.
        billing.queryProductDetailsAsync(Collections.singletonList("gems_100"));
        billing.launchBillingFlow("gems_100", "request-1", activity);
        idle();

        Object[] details = answer("productDetailsResponse");
        assertEquals(BillingClient.BillingResponseCode.OK, code(details[1]));
        assertEquals("gems_100", ((List<ProductDetails>) details[2]).get(0).getProductId());
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer("launchBillingFlowResult")[1]));
        // The stub's cancel carries null purchases, yet the engine receives an empty list, and
        // with no purchase nothing gets acknowledged.
        Object[] update = answer("purchasesUpdatedPassedValidation");
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, code(update[1]));
        assertTrue(((List<?>) update[2]).isEmpty());
        assertTrue(Engine.calls("acknowledgePurchaseResponse").isEmpty());
    }

    @Test
    public void purchaseUpdatesAreSplitByTheirSignature() throws Exception {
        connect();
        // Made without initialize, so it has the provider's default size; it only needs to differ
        // from keys.
        PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        Purchase fresh = purchase("fresh", false, keys.getPrivate());
        Purchase acknowledged = purchase("acknowledged", true, keys.getPrivate());
        Purchase forged = purchase("forged", false, otherKey);

        // Goes through the Store to every client built on this app, as a finished flow would.
        store.updatePurchases(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Arrays.asList(fresh, acknowledged, forged));
        idle();

        // Only the valid purchase not yet acknowledged is acknowledged, with the purchase in
        // args[2]. Valid purchases keep their order in the passed list, and the forged one goes
        // alone to the failed list.
        assertEquals(fresh, answer("acknowledgePurchaseResponse")[2]);
        assertEquals(Arrays.asList(fresh, acknowledged), answer("purchasesUpdatedPassedValidation")[2]);
        assertEquals(Arrays.asList(forged), answer("purchasesUpdatedFailedValidation")[2]);
    }

    @Test
    public void bothProductTypesAreMergedAndSubscriptionsNeedAnOffer() {
        store.addProduct(new ProductDetails("gems_100", BillingClient.ProductType.INAPP, null));
        // vip has one offer and club has none; the end of the test shows that a subscription with
        // no offer is rejected like an unknown id.
        store.addProduct(new ProductDetails("vip", BillingClient.ProductType.SUBS,
                Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("vip-offer"))));
        store.addProduct(new ProductDetails("club", BillingClient.ProductType.SUBS, Collections.emptyList()));
        GooglePlayBillingJava billing = connect();

        // The stub matches id and type together, so finding both gems_100 and vip in one
        // productDetailsResponse shows the bridge queried both types and merged the answers;
        // unknown is dropped.
        billing.queryProductDetailsAsync(Arrays.asList("gems_100", "vip", "unknown"));
        billing.launchBillingFlow("vip", "request-2", activity);
        billing.launchBillingFlow("club", "request-3", activity);
        billing.launchBillingFlow("unknown", "request-4", activity);
        idle();

        assertEquals(2, ((List<?>) answer("productDetailsResponse")[2]).size());
        // Only vip launches, giving a single launchBillingFlowResult; club and unknown each give
        // invalidProductId, in call order.
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer("launchBillingFlowResult")[1]));
        List<Engine.Call> invalid = Engine.calls("invalidProductId");
        assertEquals(Arrays.asList("club", "unknown"), Arrays.asList(invalid.get(0).args[1], invalid.get(1).args[1]));
    }

    @Test
    public void ownedPurchasesAreListedAndConsumedOnce() throws Exception {
        // An acknowledged INAPP purchase with the token owned; consumeAsync takes that token, not
        // the product id gems_100.
        store.addPurchase(BillingClient.ProductType.INAPP, purchase("owned", true, keys.getPrivate()));
        GooglePlayBillingJava billing = connect();

        billing.queryPurchasesAsync();
        billing.consumeAsync("owned");
        billing.querySubscriptionsSupported();
        // No Play Store package is installed yet, so this first version query answers null.
        billing.queryPlayStoreVersion(activity);
        idle();
        // The first consume removed the purchase from the Store, so this one gets ITEM_NOT_OWNED.
        billing.consumeAsync("owned");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionName = "40.1.2";
        // Installs a package under the Play Store's name, so the next query can read its
        // versionName.
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        billing.queryPlayStoreVersion(activity);
        idle();

        // One result for the single queryPurchasesAsync call, holding the one owned purchase.
        assertEquals(1, ((List<?>) answer("queryPurchasesResult")[2]).size());
        List<Engine.Call> consumed = Engine.calls("consumeResponse");
        assertEquals(BillingClient.BillingResponseCode.OK, code(consumed.get(0).args[1]));
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, code(consumed.get(1).args[1]));
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer("subscriptionsSupportedResult")[1]));
        List<Engine.Call> versions = Engine.calls("playStoreVersionResult");
        assertNull(versions.get(0).args[1]);
        assertEquals("40.1.2", versions.get(1).args[1]);
    }

    @Test
    public void closedOrBadlyKeyedBillingAnswersNothing() {
        store.addProduct(new ProductDetails("gems_100", BillingClient.ProductType.INAPP, null));
        GooglePlayBillingJava billing = connect();
        // Drops the connect callbacks, so only what follows close is counted.
        Engine.calls.clear();

        billing.close();
        billing.queryProductDetailsAsync(Collections.singletonList("gems_100"));
        billing.launchBillingFlow("gems_100", "request-5", activity);
        idle();
        // The Store still lists the closed bridge's client, so this update reaches its listener;
        // the assertion below shows the bridge forwards nothing once it is closed.
        store.updatePurchases(new BillingResult(BillingClient.BillingResponseCode.OK, ""), null);
        idle();
        assertTrue(Engine.calls.isEmpty());

        // With a key string the bridge cannot use, it sends no callback at all, not even
        // billingSetupFinished.
        GooglePlayBillingJava badKey = new GooglePlayBillingJava(POINTER, activity, "not a key");
        badKey.retryConnection();
        badKey.queryPurchasesAsync();
        idle();
        assertTrue(Engine.calls.isEmpty());
    }
}
