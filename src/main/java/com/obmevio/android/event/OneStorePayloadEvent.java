/*
 * Requests a purchase payload for a product from the payment service. Unlike the event classes, it
 * takes an ApiCallback directly and does not implement AppEvent. A failed server code resolution
 * goes straight to that callback. On success the payload request is enqueued with the same
 * callback, so the caller receives the raw ApiResponse.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;

public class OneStorePayloadEvent {

    private String serverCode;
    private String roleName;
    private String roleId;
    private String productId;


    public OneStorePayloadEvent( String serverCode,String roleName,String roleId,String productId){
        this.serverCode= serverCode;
        this.roleName = roleName;
        this.roleId = roleId;
        this.productId=productId;

    }

    public  void execute( final ApiCallback<ApiResponse> callback){
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String serverCode) {
                ServiceManager.getInstance()
                        .getPaymentService()
                        .payOneStorePayload("", OneStorePayloadEvent.this.serverCode, roleName, "",productId).enqueue(callback);
            }

            @Override
            public void onFailed(EventError t) {
                callback.onFailed(t);
            }
        });
    }
}
