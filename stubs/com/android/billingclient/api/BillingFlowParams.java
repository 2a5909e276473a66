// Stand-in for Google Play Billing Library 1.x BillingFlowParams.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Type and old skus have no getters here, unlike the library's getSkuType and getOldSkus.
 */
public class BillingFlowParams {
    private String sku;
    private String type;
    private ArrayList<String> oldSkus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
