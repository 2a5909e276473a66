/*
 * Wraps a Google Play BillingClient. The constructor connects and, once setup returns OK, queries
 * existing purchases. Client calls go through runWhenReady, which runs them at once when connected
 * or reconnects first. Incoming purchases are checked against publicKey; those whose SKU is in
 * ownedSkus are consumed, the rest go to the BeforePurchaseCallback. Consuming reports the
 * purchase to the server through PayEvent for the current Consumer, whose reply triggers a price
 * lookup and PurchaseCallback.onLogPurchase; separately, the token is consumed once and the result
 * goes to onConsumeFinished. lastPurchase is the state these listeners share.
 */
package com.obmevio.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obmevio.android.WGSDK;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.PayEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient
 * and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener, BillingService {
    /**
     * Used to build the client and as the host for launchBillingFlow.
     */
    private Activity activity;

    private BillingClient billingClient;
    /**
     * Role the purchase is made for; set by launchPurchaseFlow, or loaded from the user context on
     * the first consume when still null.
     */
    private Consumer consumer;
    /**
     * Latest purchase passed to consumePurchase; both listeners read this field when they fire.
     */
    private PurchaseEx lastPurchase;

    /**
     * Rebuilt on each onPurchasesUpdated; the same list instance is handed to the callback.
     */
    private final List<PurchaseEx> verifiedPurchases = new ArrayList<>();
    // Tokens that are already scheduled to be consumed
    private Set<String> consumedTokens = new HashSet<>();
    // Skus returned by the in-app purchase query or launched as in-app purchases
    private Set<String> ownedSkus = new HashSet<>();

    // -1 until the billing setup has finished
    private int setupResponseCode = -1;
    /**
     * Set true on a successful setup and false on disconnect; runWhenReady decides from it whether
     * to reconnect.
     */
    private boolean connected;
    private BeforePurchaseCallback beforePurchaseCallback;
    private PurchaseCallback purchaseCallback;
    /**
     * Key used to check each purchase signature.
     */
    private final String publicKey;

    /**
     * Calls {@link BeforePurchaseCallback#onConsumeFinished} after consumption
     * is finished.
     */
    private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(int responseCode, String purchaseToken) {
            // Only OK is logged, but the callback gets every response code, including errors,
            // together with lastPurchase rather than the token.
            if (responseCode == BillingClient.BillingResponse.OK) {
                Log.d(WGSDK.TAG, "consumeAsync response:" + purchaseToken);
            }

            if (beforePurchaseCallback != null) {
                beforePurchaseCallback.onConsumeFinished(responseCode, lastPurchase);
            }
        }
    };

    /**
     * Calls {@link PurchaseCallback#onLogPurchase(EventError, PurchaseEx)} after
     * {@link PayEvent} is finished
     */
    private EventCallback eventCallback = new EventCallback() {
        @Override
        public void onEventResponse(final EventError error) {
            // The price is looked up as an INAPP SKU before reporting; the PayEvent error is
            // passed on unchanged.
            querySkuDetails(BillingClient.SkuType.INAPP,
                    Collections.singletonList(lastPurchase.getProductId()),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode,
                                                         List<SkuDetails> skuDetailsList) {
                            // The price is set only on an OK, non-empty result; otherwise the
                            // purchase is reported without a price or currency.
                            if (responseCode == BillingClient.BillingResponse.OK
                                    && skuDetailsList.size() > 0) {
                                lastPurchase.updatePrice(skuDetailsList.get(0));
                            }
                            if (purchaseCallback != null) {
                                Log.d(WGSDK.TAG, "purchaseCallback");
                                purchaseCallback.onLogPurchase(error, lastPurchase);
                            }
                        }
                    });
        }
    };

    /**
     * Creates and initializes BillingManager
     *
     * @param activity - current activity
     * @param publicKey - Google play developer console public key
     */
    public BillingManager(Activity activity, String publicKey) {
        Log.d(WGSDK.TAG, "Creating Google Billing Client.");
        this.activity = activity;
        this.publicKey = publicKey;
        // The manager itself receives purchase updates from the client.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        Log.d(WGSDK.TAG, "Starting setup");
        // The initial purchase query runs only after setup returns OK.
        connect(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * The runnable runs only when setup returns OK; any other code drops it, while
     * setupResponseCode keeps the result.
     */
    private void connect(final Runnable r) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(WGSDK.TAG, "Setup finished. Response code: " + responseCode);
                setupResponseCode = responseCode;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    if (r != null) {
                        r.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next runWhenReady call will start a new connection.
                connected = false;
            }
        });
    }

    @Override
    public void setBeforePurchaseCallback(BeforePurchaseCallback callback) {
        beforePurchaseCallback = callback;
    }

    @Override
    public void setPurchaseCallback(PurchaseCallback callback) {
        purchaseCallback = callback;
    }

    /**
     * Verifies the updated purchases and passes them to the {@link BeforePurchaseCallback}.
     */
    @Override
    public void onPurchasesUpdated(int responseCode,
                                   @Nullable List<Purchase> rawPurchases) {
        // Cleared first so the callback sees only this batch; with null input it gets the response
        // code and an empty list.
        verifiedPurchases.clear();
        if (rawPurchases != null) {
            for (Purchase p : rawPurchases) {
                handlePurchase(p);
            }
        }
        if (beforePurchaseCallback != null) {
            beforePurchaseCallback.onPurchasesUpdated(responseCode, verifiedPurchases);
        }
    }

    private void handlePurchase(Purchase p) {
        // A purchase with a bad signature is only logged: it is neither reported nor consumed.
        if (!SignatureVerifier.verifyPurchase(
                publicKey, p.getOriginalJson(), p.getSignature(), "SHA1withRSA")) {
            Log.i(WGSDK.TAG, "Got a purchase: " + p + "; but signature is bad.");
            return;
        }

        Log.d(WGSDK.TAG, "Got a verified purchase: " + p);
        Log.d(WGSDK.TAG, "Signature:" + p.getSignature());

        // Purchases of owned skus are consumed right away, the others are reported
        if (!ownedSkus.contains(p.getSku())) {
            verifiedPurchases.add(new PurchaseEx(p));
        } else {
            consumePurchase(p);
        }
    }

    @Override
    public void queryPurchases() {
        // Does nothing until a setup has returned OK; before that, the constructor's connect
        // callback triggers the query.
        if (setupResponseCode == BillingClient.BillingResponse.OK) {
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (billingClient == null) {
                        Log.d(WGSDK.TAG, "BillingClient is not initialized");
                        return;
                    }

                    // Querying for purchases and adding them to a set
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> inAppPurchases = purchasesResult.getPurchasesList();
                    if (inAppPurchases != null) {
                        // Every owned in-app purchase marks its SKU as owned and is reported and
                        // consumed.
                        for (Purchase purchase : inAppPurchases) {
                            ownedSkus.add(purchase.getSku());
                            consumePurchase(purchase);
                        }
                    }

                    // Subscriptions go through onPurchasesUpdated, so they are verified and, since
                    // ownedSkus holds only INAPP SKUs, reported rather than consumed.
                    if (isSubscriptionSupported()) {
                        Purchase.PurchasesResult subscriptionResult
                                = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (subscriptionResult.getResponseCode()
                                == BillingClient.BillingResponse.OK) {
                            onPurchasesUpdated(BillingClient.BillingResponse.OK,
                                    subscriptionResult.getPurchasesList());
                        } else {
                            Log.e(WGSDK.TAG, "Got an error response trying to query" +
                                    " subscription purchases");
                        }
                    } else if (purchasesResult.getResponseCode()
                            == BillingClient.BillingResponse.OK) {
                        Log.i(WGSDK.TAG, "Skipped subscription purchases query" +
                                " since they are not supported");
                    } else {
                        Log.w(WGSDK.TAG, "queryPurchases() got an error response code: " +
                                purchasesResult.getResponseCode());
                    }
                }
            });
        }
    }

    private boolean isSubscriptionSupported() {
        int responseCode = billingClient
                .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return responseCode == BillingClient.BillingResponse.OK;
    }

    @Override
    public void launchPurchase(String serverCode,
                               String roleId,
                               String roleName,
                               String productId,
                               final String skuType) {
        launchPurchaseFlow(serverCode, roleId, roleName, productId, skuType, null);
    }

    /**
     * Start a SKU purchase or subscription replace flow.
     */
    public void launchPurchaseFlow(String serverCode,
                                   String roleId,
                                   String roleName,
                                   final String sku,
                                   final String skuType,
                                   final ArrayList<String> oldSkus) {
        // The Consumer is also saved to the user context so consumePurchase can recover it when
        // this field is null.
        consumer = new Consumer(serverCode, roleName, roleId);
        WGSDK.get().getUserContext().saveConsumer(consumer);

        // Only INAPP SKUs are marked owned, so their purchases are consumed on update;
        // subscription purchases are reported instead.
        if (skuType.equals(BillingClient.SkuType.INAPP)) {
            ownedSkus.add(sku);
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // oldSkus is null for purchases started through launchPurchase.
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(skuType)
                        .setOldSkus(oldSkus)
                        .build());
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; this client delivers purchase results through onPurchasesUpdated, not
        // through activity results.
        return false;
    }

    /**
     * Clean up billing manager
     */
    @Override
    public void destroy() {
        // Only a ready client is ended and released; otherwise the field is left as it is.
        if (billingClient != null && billingClient.isReady()) {
            Log.d(WGSDK.TAG, "Destroying the manager.");
            billingClient.endConnection();
            billingClient = null;
        }
    }

    private void querySkuDetails(final String billingType,
                                 final List<String> skuList,
                                 final SkuDetailsResponseListener skuResponseListener) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams skuParams = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(billingType)
                        .build();
                billingClient.querySkuDetailsAsync(skuParams, skuResponseListener);
            }
        });
    }

    /**
     * Two separate steps: a server report (only when a Consumer is known) and a consume (once per
     * token). The PayEvent is sent before the duplicate-token check, so it goes out on every call.
     */
    private void consumePurchase(Purchase purchase) {
        final String token = purchase.getPurchaseToken();
        if (consumer == null) {
            consumer = WGSDK.get().getUserContext().getConsumer();
        }
        lastPurchase = new PurchaseEx(purchase);
        if (consumer != null) {
            new PayEvent(
                    consumer.getServerCode(),
                    consumer.getRoleName(),
                    purchase.getOriginalJson(),
                    purchase.getSignature(),
                    consumer.getRoleId()
            ).execute(eventCallback);
        }

        if (consumedTokens.contains(token)) {
            Log.i(WGSDK.TAG, "Token was already scheduled to be consumed.");
            return;
        }

        // The token is recorded before the asynchronous consume starts, so repeat calls in the
        // meantime skip it.
        consumedTokens.add(token);
        Log.d(WGSDK.TAG, "consumeAsync");

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(token, consumeListener);
            }
        });
    }

    /**
     * When disconnected, the runnable waits for the reconnect and runs only if that setup returns
     * OK.
     */
    private void runWhenReady(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }
}
