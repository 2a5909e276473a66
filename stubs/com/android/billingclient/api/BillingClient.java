// Stand-in for Google Play Billing Library 1.x BillingClient (int response-code API).
// Unpaid: the shop holds nothing, so a purchase flow ends in USER_CANCELED and queries find
// nothing, until a test calls setPurchase / setSkuDetails.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    // What the shop holds for the user: in-app purchases not yet consumed, and items on sale.
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<SkuDetails> skus = new ArrayList<>();

    /** Test hook: the user has paid for this purchase (found by queries and by a flow for its sku). */
    public static void setPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** Test hook: the shop sells this item. */
    public static void setSkuDetails(SkuDetails details) {
        skus.add(details);
    }

    /** Test hook: the shop forgets everything. */
    public static void reset() {
        owned.clear();
        skus.clear();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the library's builder needs it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always reports OK on the main looper and onBillingServiceDisconnected is never called
     * here; the library binds to the Play Store service and can report failure.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /**
     * Only in-app purchases are returned here, so SUBS gives an empty list, whereas the library
     * returns the user's subscriptions.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK,
                new ArrayList<>(SkuType.INAPP.equals(skuType) ? owned : new ArrayList<Purchase>()));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> paid = new ArrayList<>();
        for (Purchase p : owned) {
            if (p.getSku().equals(params.getSku())) {
                paid.add(p);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paid.isEmpty()) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, paid);
                }
            }
        });
        return BillingResponse.OK;
    }

    /**
     * Consuming only removes the matching purchases from owned here, with no Play Store call,
     * unlike the library.
     */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                code = BillingResponse.OK;
            }
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener skuListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails d : skus) {
            if (params.getSkusList().contains(d.getSku()) && params.getType().equals(d.getType())) {
                found.add(d);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                skuListener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }
}
