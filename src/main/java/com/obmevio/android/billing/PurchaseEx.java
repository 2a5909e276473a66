/*
 * Provider-neutral purchase record built from either a Google Play Purchase or a ONE store
 * PurchaseData. The identity fields are final and copied at construction, while price and currency
 * stay null until an updatePrice overload fills them from the matching store's product details.
 * getSku and getPurchaseId are aliases of other getters.
 */
package com.obmevio.android.billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseData;
import com.obmevio.android.WGSDK;

public class PurchaseEx {
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    private final String developerPayload;
    /**
     * Null until updatePrice runs.
     */
    private String price;
    private String currencyCode;

    public PurchaseEx(Purchase p) {
        orderId = p.getOrderId();
        packageName = p.getPackageName();
        productId = p.getSku();
        purchaseTime = p.getPurchaseTime();
        purchaseToken = p.getPurchaseToken();
        originalJson = p.getOriginalJson();
        signature = p.getSignature();
        // The Google Play constructor has no payload source, so an empty string is stored.
        developerPayload = "";
    }

    public PurchaseEx(PurchaseData p) {
        orderId = p.getOrderId();
        packageName = p.getPackageName();
        productId = p.getProductId();
        purchaseTime = p.getPurchaseTime();
        // The ONE store purchase id is stored as the token, so getPurchaseToken and getPurchaseId
        // return the same value.
        purchaseToken = p.getPurchaseId();
        originalJson = p.getPurchaseData();
        signature = p.getSignature();
        developerPayload = p.getDeveloperPayload();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * @deprecated 請改使用{@link #getProductId()}
     */
    @Deprecated
    public String getSku() {
        // Returns the same value as getProductId.
        return productId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPurchaseId() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Package-private; the billing manager calls it after a SKU detail lookup.
     */
    void updatePrice(SkuDetails skuDetails) {
        price = skuDetails.getPrice();
        currencyCode = skuDetails.getPriceCurrencyCode();
        Log.d(WGSDK.TAG, "price=" + price + ", currencyCode=" + currencyCode);
    }

    /**
     * ONE store details set only the price; currencyCode keeps its earlier value, which is null if
     * never set.
     */
    void updatePrice(ProductDetail productDetail) {
        price = productDetail.getPrice();
        Log.d(WGSDK.TAG, "price=" + price);
    }

    @Override
    public String toString() {
        return "PurchaseEx{" +
                "orderId='" + orderId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", originalJson='" + originalJson + '\'' +
                ", signature='" + signature + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", price='" + price + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                '}';
    }
}
