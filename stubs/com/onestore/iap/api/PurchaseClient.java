// Stand-in for OneStore IAP PurchaseClient. Unpaid: the store holds nothing, so a purchase flow
// ends in RESULT_USER_CANCELED and queries find nothing, until a test calls setPurchase /
// setProductDetail. Screens are StoreScreenActivity, started for a result.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PurchaseClient {
    // What the store holds for the user: in-app purchases not yet consumed, and items on sale.
    private static final List<PurchaseData> owned = new ArrayList<>();
    /**
     * Held statically, so every client instance and every test sees the same store until reset is
     * called.
     */
    private static final List<ProductDetail> products = new ArrayList<>();

    /** Test hook: the user has paid for this in-app purchase. */
    public static void setPurchase(PurchaseData purchase) {
        owned.add(purchase);
    }

    /** Test hook: the store sells this item. */
    public static void setProductDetail(ProductDetail detail) {
        products.add(detail);
    }

    /** Test hook: the store forgets everything. */
    public static void reset() {
        owned.clear();
        products.clear();
    }

    static PurchaseData findOwned(String productId) {
        for (PurchaseData p : owned) {
            if (p.getProductId().equals(productId)) {
                return p;
            }
        }
        return null;
    }

    public interface ErrorListener {
        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onError(IapResult result);
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServiceConnectionListener connectionListener;
    private PurchaseFlowListener purchaseFlowListener;
    private LoginFlowListener loginFlowListener;

    /**
     * The context and public key are ignored, so no purchase is ever checked against the key as
     * OneStore's client does.
     */
    public PurchaseClient(Context context, String publicKey) {
    }

    public void connect(final ServiceConnectionListener listener) {
        connectionListener = listener;
        // Connecting always succeeds, posted to the main thread, because there is no OneStore
        // service to bind.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        if (connectionListener != null) {
            connectionListener.onDisconnected();
            connectionListener = null;
        }
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        // The stand-in store is never out of date, so nothing asks for this.
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> found = new ArrayList<>();
        // Only in-app items are ever returned; an auto (subscription) query always finds nothing
        // here.
        if (IapEnum.ProductType.IN_APP.getType().equals(productType)) {
            found.addAll(owned);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(found, productType);
            }
        });
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, final QueryProductsListener listener) {
        final List<ProductDetail> found = new ArrayList<>();
        for (ProductDetail d : products) {
            if (productIds.contains(d.getProductId()) && productType.equals(d.getType())) {
                found.add(d);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(found);
            }
        });
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        boolean removed = false;
        for (Iterator<PurchaseData> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseId().equals(purchaseData.getPurchaseId())) {
                it.remove();
                removed = true;
            }
        }
        final boolean consumed = removed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumed) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
                }
            }
        });
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        // The product name, game user id and promotion flag are dropped; only the id, type and
        // payload reach the screen.
        purchaseFlowListener = listener;
        activity.startActivityForResult(new Intent(activity, StoreScreenActivity.class)
                .putExtra("productId", productId)
                .putExtra("productType", productType)
                .putExtra("developerPayload", developerPayload), requestCode);
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        loginFlowListener = listener;
        activity.startActivityForResult(new Intent(activity, StoreScreenActivity.class), requestCode);
    }

    public boolean handlePurchaseData(Intent data) {
        if (purchaseFlowListener == null) {
            return false;
        }
        if (data == null || data.getStringExtra("purchaseData") == null) {
            purchaseFlowListener.onError(IapResult.RESULT_USER_CANCELED);
            return true;
        }
        try {
            purchaseFlowListener.onSuccess(new PurchaseData(data.getStringExtra("purchaseData"), data.getStringExtra("signature")));
        } catch (JSONException e) {
            purchaseFlowListener.onErrorSecurityException();
        }
        return true;
    }

    public boolean handleLoginData(Intent data) {
        if (loginFlowListener == null) {
            return false;
        }
        if (data == null) {
            loginFlowListener.onError(IapResult.RESULT_USER_CANCELED);
        } else {
            loginFlowListener.onSuccess();
        }
        return true;
    }
}
