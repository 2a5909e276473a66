/*
 * Sends a store purchase, given as payload and purchase id, to the payment service. Unlike the
 * other events it skips server code resolution. It records the purchase time before enqueuing,
 * whatever the request's outcome.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;

public class OneStorePayEvent implements ApiCallback<ApiResponse>,AppEvent {

    private String payload;
    private String purchaseId;

    private EventCallback callback;

    public OneStorePayEvent(String payload,String purchaseId) {
        this.payload = payload;
        this.purchaseId = purchaseId;
    }
    @Override
    public void execute(EventCallback callback) {
        this.callback = callback;

        // Recorded before the request, so a failed request still leaves the purchase time set.
        WGSDK.get().getUserContext().recordPurchaseTime();

        ServiceManager.getInstance()
                .getPaymentService()
                .payOneStore("", payload, purchaseId, "")
                .enqueue(this);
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
