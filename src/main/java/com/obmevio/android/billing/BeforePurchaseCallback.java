/*
 * Receives from the billing manager the signature-verified purchases after each update, and the
 * result of each consume request.
 */
package com.obmevio.android.billing;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * 接收金流服務回傳的已驗證購買清單與消耗結果。
 */
public interface BeforePurchaseCallback {
    void onPurchasesUpdated(int responseCode,
                            @Nullable List<PurchaseEx> verifiedPurchases);

    void onConsumeFinished(int responseCode,
                           PurchaseEx verifiedPurchase);
}
