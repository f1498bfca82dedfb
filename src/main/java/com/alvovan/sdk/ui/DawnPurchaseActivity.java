/*
 * Runs one billing purchase and then closes. onCreate reads sku, productId and server from the
 * launch intent and starts the purchase with the shared callback held by PDGCore. The billing
 * result comes back through onActivityResult, which passes a matching request code to DawnBreak
 * and finishes.
 */
package com.alvovan.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.util.PDGListener;

public class DawnPurchaseActivity extends AppCompatActivity {

    public void doPurchaseItem(String sku, String productId, String server, PDGListener.PurchaseCallback purchaseCallback) {
        PDGCore.instance().Billing().purchaseItem(this, sku, productId, server, purchaseCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code leave the activity open.
        if (requestCode == DawnBreak.getPurchaseCode()) {
            DawnBreak.handlePurchaseResult(requestCode, resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dawn_purchase);

        Bundle bundle = getIntent().getExtras();
        PDGListener.PurchaseCallback purchaseCallback = PDGCore.instance().purchaseCallback;
        // With no extras at all, the callback gets "sku_missing" and the activity closes. If
        // extras exist but lack a key, getString returns null for it.
        if(bundle != null){
            String sku = bundle.getString("sku");
            String productId = bundle.getString("productId");
            String server = bundle.getString("server");

            doPurchaseItem(sku, productId, server, purchaseCallback);
        } else {
            UIHelper.createShortToast(this, "purchase data missing.");
            purchaseCallback.onPurchaseFailed("sku_missing", "purchase data missing.");
            finish();
        }
    }

}
