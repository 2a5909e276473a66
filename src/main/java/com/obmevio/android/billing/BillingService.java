/*
 * Operations a payment provider implementation exposes: registering callbacks, starting a purchase
 * for a game role, re-querying purchases, receiving activity results and releasing resources.
 */
package com.obmevio.android.billing;

import android.content.Intent;

/**
 * 定義一些方法來與第三方金流服務進行交互
 */
public interface BillingService {
    void setBeforePurchaseCallback(BeforePurchaseCallback callback);

    void setPurchaseCallback(PurchaseCallback callback);

    void launchPurchase(String serverCode, String roleId, String roleName, String productId, String skuType);

    void queryPurchases();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void destroy();
}
