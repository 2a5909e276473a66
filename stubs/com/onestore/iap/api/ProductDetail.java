// Stand-in for OneStore IAP ProductDetail: an item on sale, read from its JSON.
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {
    private final JSONObject json;

    public ProductDetail(String jsonProductDetail) throws JSONException {
        this.json = new JSONObject(jsonProductDetail);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
