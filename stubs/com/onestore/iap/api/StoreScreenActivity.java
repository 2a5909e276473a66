// Stand-in for the OneStore app's purchase and login screens. It answers at once: a purchase of
// an item a test has set as paid returns it, anything else is a cancel; a login succeeds.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StoreScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra("productId");
        if (productId == null) {
            setResult(RESULT_OK, new Intent());
        } else {
            PurchaseData paid = PurchaseClient.findOwned(productId);
            if (paid != null) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("purchaseData", paid.getPurchaseData())
                        .putExtra("signature", paid.getSignature()));
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
