/*
 * Runs purchase flows end to end against a local PlatformServer. Each test makes a fresh RSA key
 * pair: its public half goes to Init, and its private half signs the purchase staged in the
 * billing client. Tests using iapType 0 stage purchases in BillingClient; the iapType 1 test uses
 * PurchaseClient and replays the proxy and store-screen activities by hand. Each test then calls
 * InitialPurchaseFlow or relies on a purchase owned at start. Results are read from
 * UnityPlayer.messages or from a captured PurchaseCallback.
 */
package com.obmevio.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obmevio.android.ProxyActivity;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.event.EventError;
import com.obmevio.unity.ObmeVio;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.onestore.iap.api.StoreScreenActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Callable;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * This JSON is both the purchase content and the data that gets signed, so the signature
     * always matches it; the tests assert on orderId GPA.1 and productId gem_100.
     */
    private static final String GEM = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.obmevio.ttl.hk.and\","
            + "\"productId\":\"gem_100\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok-1\"}";

    private PlatformServer server;
    private KeyPair keys;
    private Activity game;
    /**
     * payError and paid are set by the callback that capturePay installs; tests wait until paid is
     * non-null.
     */
    private EventError payError;
    private PurchaseEx paid;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start(0);
        // The server's base URL reaches the SDK through this system property, which tearDown
        // clears.
        System.setProperty("obmevio.server", server.baseUrl());
        BillingClient.reset();
        PurchaseClient.reset();
        UnityPlayer.messages.clear();
        // A new key pair per test, so a signature from one test never verifies in another.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain activity set here is what the one-store test watches for the activity the flow
        // starts.
        UnityPlayer.currentActivity = game;
    }

    @After
    public void tearDown() {
        // server is null when failedPayStaysInRequestCache has already stopped it.
        if (server != null) {
            server.stop();
        }
        System.clearProperty("obmevio.server");
    }

    /**
     * Init gets game code g1, the iapType and the public key as Base64 of its X.509 encoding. A
     * guest login follows, then a before-purchase callback name, so consume results reach Unity.
     */
    private void init(int iapType) throws Exception {
        ObmeVio.Init(new JSONObject().put("wggc", "g1").put("wggs", "s1").put("iapType", iapType)
                .put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())).toString());
        WGSDK.get().getUserContext().saveLogin(LoginType.Guest, "G-buyer", "");
        ObmeVio.SetBeforePurchaseCallback("before");
    }

    private void capturePay() {
        WGSDK.get().setPurchaseCallback(new PurchaseCallback() {
            @Override
            public void onLogPurchase(EventError error, PurchaseEx purchase) {
                payError = error;
                paid = purchase;
            }
        });
    }

    /**
     * Signs the string's bytes with the given algorithm and returns standard Base64. The tests use
     * SHA1withRSA for BillingClient purchases and SHA512withRSA for PurchaseClient ones.
     */
    private static String sign(PrivateKey key, String data, String algorithm) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(key);
        s.update(data.getBytes());
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * Checks the condition before sleeping, so one that is already true returns at once. Otherwise
     * it polls every 10 ms and idles the main looper each round, failing with "timed out" after 10
     * s.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static JSONObject unity(final String method) throws Exception {
        waitFor(() -> find(method) != null);
        return new JSONObject(find(method));
    }

    /**
     * Entries are String arrays with the method name at index 1 and the payload at index 2. The
     * first match wins, and null means no message yet; the list is held locked while it is
     * scanned.
     */
    private static String find(String method) {
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals(method)) {
                    return m[2];
                }
            }
        }
        return null;
    }

    @Test
    public void playPurchaseIsVerifiedConsumedAndReportedWithPrice() throws Exception {
        init(0);
        capturePay();
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.setPurchase(new Purchase(GEM, sign(keys.getPrivate(), GEM, "SHA1withRSA")));
        BillingClient.setSkuDetails(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\","
                + "\"price\":\"NT$30\",\"price_currency_code\":\"TWD\"}"));

        ObmeVio.InitialPurchaseFlow("1", "r1", "hero", "gem_100", "inapp");

        // The consume report carries an empty error and the orderId from the signed JSON.
        JSONObject consumed = unity("OnWGSDKBeforePurchaseCallback");
        assertEquals("", consumed.getString("error"));
        assertEquals("GPA.1", consumed.getString("orderId"));
        waitFor(() -> paid != null);
        assertNull(payError);
        // Price and currency come from the staged SkuDetails, because the purchase JSON has
        // neither.
        assertEquals("NT$30", paid.getPrice());
        assertEquals("TWD", paid.getCurrencyCode());
    }

    @Test
    public void oneStorePurchaseIsVerifiedConsumedAndReportedWithPrice() throws Exception {
        init(1);
        capturePay();
        shadowOf(Looper.getMainLooper()).idle();
        PurchaseClient.setProductDetail(new ProductDetail("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"1100\"}"));

        ObmeVio.InitialPurchaseFlow("1", "r1", "hero", "gem_100", "inapp");

        // the payload issued by the server goes with the purchase, as the store would keep it
        final ShadowActivity shadowGame = shadowOf(game);
        // The flow starts an activity from game; its intent later builds ProxyActivity and carries
        // the payload extra.
        waitFor(() -> shadowGame.peekNextStartedActivity() != null);
        Intent proxyIntent = shadowGame.getNextStartedActivity();
        String json = "{\"orderId\":\"OS.1\",\"packageName\":\"com.obmevio.ttl.hk.and\",\"productId\":\"gem_100\","
                + "\"purchaseTime\":1700000000000,\"purchaseId\":\"pid-1\",\"developerPayload\":\""
                + proxyIntent.getStringExtra("payload") + "\"}";
        PurchaseClient.setPurchase(new PurchaseData(json, sign(keys.getPrivate(), json, "SHA512withRSA")));
        // Replays the store round trip: build ProxyActivity from that intent, take the intent it
        // started for a result, build StoreScreenActivity from it, then hand that screen's result
        // code and intent back to the proxy.
        Activity proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult store = shadowOf(proxy).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(StoreScreenActivity.class, store.intent).setup().get();
        shadowOf(proxy).receiveResult(store.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        JSONObject consumed = unity("OnWGSDKBeforePurchaseCallback");
        assertEquals("OS.1", consumed.getString("orderId"));
        waitFor(() -> paid != null);
        assertNull(payError);
        assertEquals("1100", paid.getPrice());
        assertTrue(proxy.isFinishing());
    }

    /**
     * The purchase is staged before Init, and InitialPurchaseFlow is never called. It is expected
     * to be consumed and reported once a Unity purchase callback name and a saved consumer exist.
     */
    @Test
    public void ownedPurchaseIsRestoredAtStart() throws Exception {
        BillingClient.setPurchase(new Purchase(GEM, sign(keys.getPrivate(), GEM, "SHA1withRSA")));
        init(0);
        ObmeVio.SetPurchaseCallback("pay");
        WGSDK.get().getUserContext().saveConsumer(new Consumer("1", "hero", "r1"));

        assertEquals("GPA.1", unity("OnWGSDKBeforePurchaseCallback").getString("orderId"));
        JSONObject reported = unity("OnWGSDKPurchaseCallback");
        assertEquals("", reported.getString("error"));
        assertEquals("gem_100", reported.getString("productId"));
    }

    /**
     * Signed with a second key pair whose public half Init never saw. After two idles 300 ms
     * apart, neither a consume message nor a PurchaseCallback result is expected.
     */
    @Test
    public void badSignatureIsNotConsumed() throws Exception {
        init(0);
        capturePay();
        shadowOf(Looper.getMainLooper()).idle();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingClient.setPurchase(new Purchase(GEM, sign(other.getPrivate(), GEM, "SHA1withRSA")));

        ObmeVio.InitialPurchaseFlow("1", "r1", "hero", "gem_100", "inapp");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(find("OnWGSDKBeforePurchaseCallback"));
        assertNull(paid);
    }

    @Test
    public void failedPayStaysInRequestCache() throws Exception {
        init(0);
        ObmeVio.SetPurchaseCallback("pay");
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.setPurchase(new Purchase(GEM, sign(keys.getPrivate(), GEM, "SHA1withRSA")));
        // With the server gone, the report fails: Unity gets a non-empty error, and the purchase
        // is expected to remain in the cache. Nulling the field makes tearDown skip stop.
        server.stop();
        server = null;

        ObmeVio.InitialPurchaseFlow("1", "r1", "hero", "gem_100", "inapp");

        assertTrue(unity("OnWGSDKPurchaseCallback").getString("error").length() > 0);
        assertTrue(ObmeVio.HasPurchaseCache());
    }
}
