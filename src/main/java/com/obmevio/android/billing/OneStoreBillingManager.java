/*
 * Runs OneStore in-app purchases for one activity and checks each purchase's signature before
 * consuming it. Once the service connects, a billing check loads the in-app and auto purchase
 * lists. Verified in-app purchases are consumed, then the consumed product's price is queried and
 * a server pay event is sent before purchaseCallback.onLogPurchase runs. Auto purchases go to
 * beforePurchaseCallback without being consumed. A new purchase starts in launchPurchase, which
 * fetches a payload from the server and opens ProxyActivity. launchPurchaseFlow takes the same
 * values and reports to purchaseFlowListener, and every listener shares the purchase field,
 * inAppProductIds and loadingView.
 */
package com.obmevio.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.obmevio.android.ProxyActivity;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.OneStorePayEvent;
import com.obmevio.android.event.OneStorePayloadEvent;
import com.obmevio.android.widget.view.FloatingBallListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps a OneStore PurchaseClient for one activity. The client connects in the constructor, and
 * every store call passes 5 as its first argument. Most store results are reported through
 * loadingView: hideProgress on success, showMessage with a message on failure.
 */
public class OneStoreBillingManager implements BillingService {
    /**
     * Assigned once in the constructor. The null checks in the methods below only log and return
     * if it is missing.
     */
    private PurchaseClient purchaseClient;
    /**
     * Base64 RSA key string, used both to build the client and to verify every purchase signature
     * with SHA512withRSA.
     */
    private String publicKey;
    /**
     * Set on each launchPurchase call and read by launchPurchaseFlow, so a flow uses the role from
     * the most recent launchPurchase.
     */
    private String roleName;
    private PurchaseCallback purchaseCallback;
    private BeforePurchaseCallback beforePurchaseCallback;
    /**
     * Product IDs treated as in-app. launchPurchase adds in-app types, and handleInAppPurchases
     * adds every queried purchase. Nothing here removes an ID, so once added it stays consumable
     * for the life of this manager.
     */
    private Set<String> inAppProductIds = new HashSet<>();
    /**
     * Only the latest successfully consumed purchase, and null until the first consume succeeds.
     * queryProductsListener and consumeListener's error path both read it when their results
     * arrive.
     */
    private PurchaseEx purchase;
    private Activity activity;
    private FloatingBallListener loadingView;


    public OneStoreBillingManager(Activity activity, String publicKey, FloatingBallListener loadingView) {
        Log.d(WGSDK.TAG, "Creating OneStore Billing Client.");
        this.activity = activity;
        this.publicKey = publicKey;
        this.loadingView = loadingView;

        // The client must exist before connect. Everything at startup then hangs off the
        // connection listener below.
        purchaseClient = new PurchaseClient(this.activity, publicKey);
        purchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                Log.d(WGSDK.TAG, "Service connected");
                // Billing support is checked only after the service is up. Its success is what
                // triggers loading the existing purchases.
                checkBillingSupported();
            }

            @Override
            public void onDisconnected() {
                Log.d(WGSDK.TAG, "Service disconnected");
            }

            @Override
            public void onErrorNeedUpdateException() {
                Log.e(WGSDK.TAG, "Service connect error");
                // When the service needs a store update, the update or install flow runs instead
                // of the billing check, so no purchases are loaded on this connection.
                launchUpdateOrInstall();
            }
        });
    }

    @Override
    public void setBeforePurchaseCallback(BeforePurchaseCallback callback) {
        beforePurchaseCallback = callback;
    }

    @Override
    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    @Override
    public void queryPurchases() {

    }

    @Override
    public void destroy() {
        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }
        purchaseClient.terminate();
    }

    /**
     * Handle a result from the in-app purchasing
     * This should be called from the onActivityResult method of the activity that called launchPurchaseFlow. This will
     * forward the result of the activity up to the purchase object.
     *
     * @param requestCode - The request code from the onActivityResult method
     * @param resultCode  - The result code from the onActivityResult method
     * @param data        - The intent from the onActivityResult method
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false for any other request code, telling the caller the result was not meant for
        // this manager.
        boolean handled = false;
        // 1010: purchase flow, 1009: login flow
        if (requestCode == 1010) {
            handled = purchaseClient.handlePurchaseData(data);
        }
        else if (requestCode == 1009) {
            handled = purchaseClient.handleLoginData(data);
        }


        return handled;
    }

    /**
     * 인앱 결제를 위해 필요. 해당단말기의 OneStore service가 결제를 위해 지원되는지 확인한다.
     */
    private void checkBillingSupported() {
        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        // The listener hides this loader on success or on an update error. The other failures pass
        // a message to showMessage instead.
        loadingView.showProgress();
        purchaseClient.isBillingSupportedAsync(5, billingSupportedListener);
    }

    private PurchaseClient.BillingSupportedListener billingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
            Log.d(WGSDK.TAG, "isBillingSupportedAsync onSuccess");
            loadingView.hideProgress();

            Log.d(WGSDK.TAG, "Load purchases");
            // Both queries start back to back without waiting for the first, each showing its own
            // progress, so their results may arrive in either order.
            loadPurchases(IapEnum.ProductType.IN_APP);
            loadPurchases(IapEnum.ProductType.AUTO);
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onErrorRemoteException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onErrorSecurityException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onErrorNeedUpdateException");
            loadingView.hideProgress();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult result) {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onError " + result.getCode());
            // A login-required result starts ProxyActivity with request code 1009. The result then
            // comes back through onActivityResult to handleLoginData.
            if (IapResult.RESULT_NEED_LOGIN == result) {
                // 로그인이 필요합니다.
                loadingView.hideProgress();
                Intent intent = new Intent(activity, ProxyActivity.class);
                intent.putExtra("requestCode", 1009);
                activity.startActivity(intent);
            } else {
                loadingView.showMessage(result.getDescription());
            }
        }
    };

    /**
     * 인앱 상품 조회
     *
     * @param productType 조회 하려는 상품 타입
     * @param productIds  조회 하려는 상품의 Id 목록
     */
    private void queryProducts(IapEnum.ProductType productType, ArrayList<String> productIds) {
        loadingView.showProgress();
        // Results go to the shared queryProductsListener, which works on the purchase field rather
        // than on the IDs passed in here.
        purchaseClient.queryProductsAsync(5, productIds, productType.getType(), queryProductsListener);
    }

    /**
     * 인앱 상품 조회 리스너
     */
    private PurchaseClient.QueryProductsListener queryProductsListener = new PurchaseClient.QueryProductsListener() {
        @Override
        public void onSuccess(List<ProductDetail> productDetails) {
            Log.d(WGSDK.TAG, "queryProductsAsync onSuccess, " + productDetails.toString());
            loadingView.hideProgress();

            // 전달받은 ProductDetail 리스트 처리
            if (productDetails.size() > 0) {
                // Only the first returned detail is used, and consumeListener asks for a single
                // ID. An empty list leaves the purchase's price as PurchaseEx built it.
                purchase.updatePrice(productDetails.get(0));
            }

            // The consumed purchase's payload and ID go to the server pay event. onLogPurchase
            // then receives the event's error value as given, together with the purchase.
            String payload = purchase.getDeveloperPayload();
            String pid = purchase.getPurchaseId();
            new OneStorePayEvent(payload, pid).execute(new EventCallback() {
                @Override
                public void onEventResponse(EventError error) {
                    if (purchaseCallback != null) {
                        Log.d(WGSDK.TAG, "purchaseCallback");
                        purchaseCallback.onLogPurchase(error, purchase);
                    }
                }
            });
        }

        // On this and the other query errors, onLogPurchase is never called for the consumed
        // purchase; only the message or update flow follows.
        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "queryProductsAsync onErrorRemoteException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "queryProductsAsync onErrorSecurityException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "queryProductsAsync onErrorNeedUpdateException");
            loadingView.hideProgress();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult result) {
            Log.e(WGSDK.TAG, "queryProductsAsync onError " + result.getCode());
            loadingView.showMessage(result.getDescription());
        }
    };

    /**
     * Both product types report to queryPurchaseListener, which tells them apart by the type
     * string passed back with the list.
     */
    private void loadPurchases(IapEnum.ProductType productType) {
        Log.i(WGSDK.TAG, "loadPurchase() :: productType - " + productType.getType());

        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        loadingView.showProgress();
        purchaseClient.queryPurchasesAsync(5, productType.getType(), queryPurchaseListener);
    }

    private PurchaseClient.QueryPurchaseListener queryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            Log.d(WGSDK.TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
            loadingView.hideProgress();
            // Type strings are compared ignoring case. A type matching neither branch is dropped
            // after the progress is hidden.
            if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                handleInAppPurchases(purchaseDataList);
            }
            else if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
                handleAutoPurchases(purchaseDataList);
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onErrorRemoteException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onErrorSecurityException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onErrorNeedUpdateException");
            loadingView.hideProgress();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult result) {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onError " + result.getCode());
            loadingView.showMessage(result.getDescription());
        }
    };

    /**
     * Every listed product ID is recorded as in-app, even when its signature fails, but only
     * verified purchases are consumed. Example: two purchases, one with a bad signature, add both
     * IDs and start one consume.
     */
    private void handleInAppPurchases(List<PurchaseData> purchaseDataList) {
        Log.i(WGSDK.TAG, "onLoadPurchaseInApp, " + purchaseDataList.toString());
        for (PurchaseData purchaseData : purchaseDataList) {
            inAppProductIds.add(purchaseData.getProductId());
            if (SignatureVerifier.verifyPurchase(publicKey, purchaseData.getPurchaseData(), purchaseData.getSignature(), "SHA512withRSA")) {
                consumePurchase(purchaseData);
            }
        }
    }

    /**
     * Auto purchases are wrapped and handed over with code 0, with no signature check and no
     * consume. An empty list still reaches the callback as an empty list. Without a
     * beforePurchaseCallback the list is dropped.
     */
    private void handleAutoPurchases(List<PurchaseData> purchaseDataList) {
        Log.i(WGSDK.TAG, "onLoadPurchaseAuto, " + purchaseDataList.toString());
        if (beforePurchaseCallback != null) {
            List<PurchaseEx> purchases = new ArrayList<>();
            for (PurchaseData p : purchaseDataList) {
                purchases.add(new PurchaseEx(p));
            }
            beforePurchaseCallback.onPurchasesUpdated(0, purchases);
        }
    }

    /**
     * Shows no progress of its own, although consumeListener.onSuccess still calls hideProgress.
     */
    private void consumePurchase(PurchaseData purchaseData) {
        Log.d(WGSDK.TAG, "consumeItem :: getProductId - " + purchaseData.getProductId() + " getPurchaseId - " + purchaseData.getPurchaseId());

        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        purchaseClient.consumeAsync(5, purchaseData, consumeListener);

    }

    private PurchaseClient.ConsumeListener consumeListener = new PurchaseClient.ConsumeListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(WGSDK.TAG, "consumeAsync onSuccess, " + purchaseData.toString());
            loadingView.hideProgress();
            // Must be set before queryProducts, because queryProductsListener reads this field
            // when the price result comes back.
            purchase = new PurchaseEx(purchaseData);
            ArrayList<String> productIds = new ArrayList<>();
            productIds.add(purchaseData.getProductId());
            queryProducts(IapEnum.ProductType.IN_APP, productIds);
            // onConsumeFinished runs right after the price query is started, so it comes before
            // the pay event and onLogPurchase.
            if (beforePurchaseCallback != null) {
                beforePurchaseCallback.onConsumeFinished(0, purchase);
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "consumeAsync onErrorRemoteException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "consumeAsync onErrorSecurityException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "consumeAsync onErrorNeedUpdateException");
            loadingView.hideProgress();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult result) {
            Log.e(WGSDK.TAG, "consumeAsync onError " + result.getCode());
            loadingView.showMessage(result.getDescription());
            // The purchase passed here is the last successful one, not the purchase that just
            // failed, and it is null if no consume has succeeded yet.
            if (beforePurchaseCallback != null) {
                beforePurchaseCallback.onConsumeFinished(result.getCode(), purchase);
            }
        }
    };

    private PurchaseClient.PurchaseFlowListener purchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(WGSDK.TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            loadingView.hideProgress();
            // Uses the same key and algorithm as purchases found by the startup query.
            boolean verifyValid = SignatureVerifier.verifyPurchase(publicKey, purchaseData.getPurchaseData(), purchaseData.getSignature(),
                    "SHA512withRSA");
            // A valid purchase is consumed only if its product ID was seen as in-app, through
            // launchPurchase or an earlier query. Other products, such as subscriptions, are left
            // alone here.
            if (verifyValid) {
                if (inAppProductIds.contains(purchaseData.getProductId()))
                    consumePurchase(purchaseData);
            } else {
                Log.i(WGSDK.TAG, "Got a purchase: " + purchaseData + "; but signature is bad.");
                // A bad signature only shows this message. The purchase is neither consumed nor
                // passed to any callback.
                loadingView.showMessage("Signature information is invalid.");
                // 검증 실패
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onErrorRemoteException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onErrorSecurityException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onErrorNeedUpdateException");
            loadingView.hideProgress();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult result) {
            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onError " + result.getCode());
            loadingView.showMessage(result.getDescription());
        }
    };

    /**
     * Shared by every listener's update-needed path. Those paths hide the progress before calling
     * it.
     */
    private void launchUpdateOrInstall() {
        PurchaseClient.launchUpdateOrInstallFlow(activity);
    }

    @Override
    public void launchPurchase(String serverCode, String roleId, final String roleName, final String productId, final String productType) {
        // Stored even when the client is missing and the method returns early, because
        // launchPurchaseFlow has no roleName parameter of its own.
        this.roleName = roleName;
        Log.d(WGSDK.TAG, "buyProduct() - productId: " + productId + " productType: " + productType);
        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        // Marking the product as in-app before the store flow is what lets purchaseFlowListener
        // consume it later. Other types are never added here.
        if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType))
            inAppProductIds.add(productId);
        loadingView.showProgress();
        // The server event supplies the developer payload. On failure only its message is shown,
        // and no store flow starts.
        new OneStorePayloadEvent(serverCode, roleName, roleId, productId).execute(new ApiCallback<ApiResponse>() {

            @Override
            public void onSuccess(ApiResponse resp) {

                startPurchaseProxy(resp);
            }

            // Not an override; only onSuccess calls it. It passes product, type and payload to
            // ProxyActivity under request code 1010.
            public void startPurchaseProxy(ApiResponse resp) {
                loadingView.hideProgress();
                Intent intent = new Intent(activity, ProxyActivity.class);
                intent.putExtra("requestCode", 1010);
                intent.putExtra("productId", productId);
                intent.putExtra("productType", productType);
                intent.putExtra("payload", resp.getData().getPayload());
                activity.startActivity(intent);
            }

            @Override
            public void onFailed(EventError t) {
                loadingView.showMessage(t.getMessage());
            }

        });
    }

    public void launchPurchaseFlow(Activity activity, String productId, String productType, String payload) {
        // Requires the connected client. Unlike launchPurchase, there is no null check. The field
        // roleName comes from the last launchPurchase call, and payload comes from the server
        // response.
        purchaseClient.launchPurchaseFlowAsync(5, activity, 1010, productId, "", productType,
                payload, roleName, false, purchaseFlowListener);
    }

    public void launchLoginFlow(Activity activity) {
        // Request code 1009 must match the branch in onActivityResult, or handleLoginData is
        // never reached.
        purchaseClient.launchLoginFlowAsync(5, activity, 1009, loginFlowListener);
    }

    /**
     * Unlike the billing check, a successful login only hides the progress and does not reload any
     * purchases.
     */
    private PurchaseClient.LoginFlowListener loginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            Log.d(WGSDK.TAG, "launchLoginFlowAsync onSuccess");
            loadingView.hideProgress();
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onErrorRemoteException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onErrorSecurityException");
            loadingView.showMessage(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onErrorNeedUpdateException");
            loadingView.hideProgress();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult result) {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onError " + result.getCode());
            loadingView.showMessage(result.getDescription());
        }
    };
}
