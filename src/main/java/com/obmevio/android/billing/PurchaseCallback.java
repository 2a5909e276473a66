package com.obmevio.android.billing;

import com.obmevio.android.event.EventError;

/**
 * 接收購買送交伺服器後的結果。
 */
public interface PurchaseCallback {
    /**
     * @param error null when the server accepted the purchase
     */
    void onLogPurchase(EventError error, PurchaseEx purchase);
}
