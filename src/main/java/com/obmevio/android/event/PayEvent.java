/*
 * Submits an in-app purchase, its JSON and signature, for a role to the payment service. execute
 * keeps the callback and resolves the server code for the role. Only after a successful resolve
 * does it record the purchase time and enqueue the payment request, with this object as the
 * request's callback. A resolve failure reaches the listener through onFailed, and no purchase
 * time is recorded.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;

public class PayEvent implements ApiCallback<ApiResponse>,AppEvent {

    private String roleId;
    private String serverCode;
    private String roleName;
    private String purchaseJson;
    private String signature;
    private EventCallback callback;

    public PayEvent(String serverCode, String roleName, String purchaseJson, String signature) {
        // The four-argument form passes an empty role id.
        this(serverCode, roleName, purchaseJson, signature, "");
    }
    public PayEvent(String serverCode, String roleName, String purchaseJson, String signature, String roleId) {
        this.serverCode = serverCode;
        this.roleName = roleName;
        this.purchaseJson = purchaseJson;
        this.signature = signature;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback callback) {
        this.callback = callback;

        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String serverCode) {
                WGSDK.get().getUserContext().recordPurchaseTime();
                ServiceManager.getInstance()
                        .getPaymentService()
                        .payGoogle("", serverCode, roleName, "", purchaseJson, signature)
                        .enqueue(PayEvent.this);
            }

            @Override
            public void onFailed(EventError t) {
                PayEvent.this.onFailed(t);
            }
        });


    }

    @Override
    public void onSuccess(ApiResponse response) {
        callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError t) {
        callback.onEventResponse(t);
    }
}
