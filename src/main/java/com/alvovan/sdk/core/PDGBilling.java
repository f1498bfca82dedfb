/*
 * Runs in-app purchases through an IabHelper and reports each purchase to a billing server.
 * initiate() builds the helper, and once setup succeeds it re-sends any purchases the store still
 * holds unconsumed. A new purchase goes through purchaseItem, then queryPurchasedItems, then
 * recordPurchase (POST to /request), then consumeItem, then recordConsume (POST to /purchase).
 * Along the way a local SQLite purchases table keeps the product id and server that the store
 * result does not carry. mHelper is null until initiate() and again after dispose(), so every
 * helper-backed method needs initiate() first.
 */
package com.alvovan.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.alvovan.sdk.R;
import com.alvovan.sdk.billing.IabHelper;
import com.alvovan.sdk.billing.IabResult;
import com.alvovan.sdk.billing.Inventory;
import com.alvovan.sdk.billing.Purchase;
import com.alvovan.sdk.billing.SkuDetails;
import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.DBHandler;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.data.PDGPurchaseData;
import com.alvovan.sdk.ui.UIHelper;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PDGBilling extends PDGConfig {

    /**
     * Passed to launchPurchaseFlow; handlePurchaseResult only recognises activity results carrying
     * this same code.
     */
    private int billingRequestCode = 20001;

    // First part of the license public key; the rest is appended in initiate()
    private String key =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq03BlWmvGhiS+ux5ZpLb" +
            "hCDd5wb7+hTskCGeZD5HEDbKC+atPA3s6zmRVT+9ZQ5iI6PLomKp3W8cMUu9S49X" +
            "u0Wk80yqZ98bfuI0ylGo0Z0I85RdyaCKBsPI9jnDTxHkjAhG1XNstsgGikS4o6v+" +
            "LxexaSoTi";
    /**
     * Used for the database, preferences and string resources, and cast to Activity for retry
     * dialogs, so callback paths need an Activity context.
     */
    private Context context;
    /**
     * Created only by initiate() and set back to null by dispose().
     */
    private IabHelper mHelper;

    public PDGBilling(Context context) {
        this.context = context;
    }

    /**
     * Variant without a callback, used when purchases are restored at startup. Consume failures
     * and an in-progress async operation are only logged.
     */
    public void consumeItem(final Inventory inventory, final String sku, final String productId, final String server) {
        try {
            mHelper.consumeAsync(inventory.getPurchase(sku),
                    new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if(result.isSuccess()) {
                                PDGLog.message("Consume item success.");
                                // Clears the first stored pending record rather than one looked up
                                // by sku, because the table is read only through
                                // getPurchaseData().
                                PDGPurchaseData purchaseData = getPurchaseData();
                                if (purchaseData != null) {
                                    deletePurchaseData(purchaseData.getProductId());
                                }
                                // Reports the consume only after the store confirms it. This
                                // overload sends the request once and does not retry.
                                recordConsume(purchase, productId, server);
                            } else {
                                PDGLog.message("isFailure: " + result.getMessage());
                            }
                        }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the variant above, but failures reach responCallback with the code "consume" or
     * "IabException". A successful purchase is reported only after recordConsume gets status 1
     * from the server.
     */
    public void consumeItem(final Inventory inventory, final String sku, final String productId, final String server, final PDGListener.PurchaseCallback responCallback) {
        try {
            mHelper.consumeAsync(inventory.getPurchase(sku),
                    new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if(result.isSuccess()) {
                                PDGLog.message("Consume item success.");
                                PDGPurchaseData purchaseData = getPurchaseData();
                                if (purchaseData != null) {
                                    deletePurchaseData(purchaseData.getProductId());
                                }
                                recordConsume(purchase, productId, server, responCallback);
                            } else {
                                PDGLog.message("isFailure: " + result.getMessage());
                                responCallback.onPurchaseFailed("consume", result.getMessage());
                            }
                        }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            responCallback.onPurchaseFailed("IabException", "Purchase Failed.");
        }
    }

    public void deletePurchaseData(String productId) {
        // Each call opens its own handler and closes it before returning, so no connection
        // outlives the call.
        DBHandler dbHandler = new DBHandler(context);
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        DBContract.TABLE_PURCHASES.deleteData(db, productId);
        dbHandler.close();
    }

    /**
     * After this, every other helper-backed method needs initiate() to run again.
     */
    public void dispose() {
        try {
            PDGLog.message("Iab disposed.");
            if (mHelper != null) mHelper.dispose();
            mHelper = null;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    public int getBillingRequestCode() {
        return billingRequestCode;
    }

    public IabHelper getHelper() {
        return mHelper;
    }

    /**
     * Reads the whole purchases table and returns only its first row, or null when the table is
     * empty. Any further pending rows are ignored by the callers here.
     */
    public PDGPurchaseData getPurchaseData() {
        ArrayList<PDGPurchaseData> list;
        DBHandler dbHandler = new DBHandler(context);
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        list = DBContract.TABLE_PURCHASES.getData(db);
        dbHandler.close();

        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Builds a new list on each call. It serves both as the SKU list for inventory queries and as
     * the scan list in queryItemAvailableForPurchase, so a SKU left out here is neither queried
     * nor restored.
     */
    public ArrayList<String> getSku() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add("android.test.purchased");
        skus.add("com.alvovan.dawnbreak_00045");
        skus.add("com.alvovan.dawnbreak_00240");
        skus.add("com.alvovan.dawnbreak_00480");
        skus.add("com.alvovan.dawnbreak_01000");
        skus.add("com.alvovan.dawnbreak_01700");
        skus.add("com.alvovan.dawnbreak_02700");
        skus.add("com.alvovan.dawnbreak_05900");
        skus.add("com.alvovan.dawnbreak_pkg30");
        skus.add("com.alvovan.dawnbreak_pkg150");
        skus.add("com.alvovan.dawnbreak_pkg300");
        skus.add("com.alvovan.dawnbreak_pkg590");
        skus.add("com.alvovan.dawnbreak_pkg960");
        skus.add("com.alvovan.dawnbreak_pkg1490");
        skus.add("com.alvovan.dawnbreak_pkg2990");
        return skus;
    }

    /**
     * Must be forwarded from the Activity's onActivityResult; it returns true when the helper
     * consumed the result for billingRequestCode.
     */
    public boolean handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void initiate() {
        // The helper receives the key field with the remaining part of the license key appended.
        mHelper = new IabHelper(context, key + "/saRc0TpH9KvjTymD9uYlMhOUZ1vOVjpm8RRa4vXPOltDuT32YNpBCA3mnkTdf5jPQcXjCZQNCV/9PgrxcoYh7zoe7P1ZFDvAeLRk39/l6ZoYXOQ6/gJehilu80L7EYnZLSuCZa9nWsGlDRkU1i4mbVfsPg0sTkFQXFCyEwvfMwXpVKV6qTsL9lxwIDAQAB");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if(result.isSuccess()) {
                    PDGLog.message("Iab setup success.");
                    // Setup is asynchronous, so the restore query can start only inside this
                    // callback. It picks up purchases left unconsumed, for example when the app
                    // stopped mid-flow.
                    queryItemAvailableForPurchase();
                } else {
                    PDGLog.message("isFailure: " + result.getMessage());
                }
            }
        });
    }

    /**
     * purchaseItem passes the product id into the game parameter, so the stored record carries it
     * under that argument.
     */
    public void insertDataPurchase(String sku, String game, String server) {
        DBHandler dbHandler = new DBHandler(context);
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        DBContract.TABLE_PURCHASES.insertData(db, sku, game, server);
        dbHandler.close();
    }

    /**
     * Entry point for a user purchase. Each asynchronous step starts the next one from its
     * callback, and any failure ends in responCallback.onPurchaseFailed with "purchase", "query",
     * "consume", "json" or "IabException".
     */
    public void purchaseItem(Activity activity, final String sku, final String productId, final String server, final PDGListener.PurchaseCallback responCallback) {
        try {
            mHelper.launchPurchaseFlow(activity, sku, billingRequestCode,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result,
                                                          Purchase purchase) {
                            if(result.isSuccess()) {
                                PDGLog.message("Purchase item success.");
                                // Stored before any server call so that a later restore can still
                                // find the product id and server if the app stops before the
                                // purchase is consumed.
                                insertDataPurchase(sku, productId, server);
                                PDGPurchaseData purchaseData = getPurchaseData();
                                PDGLog.message("productId: " + purchaseData.getProductId());
                                // Queries the inventory again so that the Purchase object and the
                                // SKU details are read from the store.
                                queryPurchasedItems(sku, productId, server, responCallback);
                            } else {
                                PDGLog.message("isFailure: " + result.getMessage());
                                responCallback.onPurchaseFailed("purchase", result.getMessage());
                            }
                        }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            responCallback.onPurchaseFailed("IabException", "Purchase Failed.");
        }
    }

    /**
     * Restore path. The true argument also requests SKU details. Each owned SKU is sent to
     * recordPurchase with a null callback, which switches off the status-failure dialog and
     * selects the consume overload without a callback.
     */
    public void queryItemAvailableForPurchase() {
        try {
            mHelper.queryInventoryAsync(true, getSku(), null,
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if(result.isSuccess()) {
                                PDGLog.message("Query available item success.");
                                for(String sku : getSku()) {
                                    if (inventory.hasPurchase(sku)) {
                                        PDGPurchaseData purchaseData = getPurchaseData();
                                        // When no record is stored, a fixed default record
                                        // supplies the product id and server. Because
                                        // getPurchaseData() reads the first row, every owned SKU
                                        // in one pass can receive the same record.
                                        purchaseData = purchaseData != null ? purchaseData : new PDGPurchaseData(1L, "com.alvovan.dawnbreak_00045", "1", "1");
                                        PDGLog.message("log " + purchaseData.getProductId() + " | " + purchaseData.getServer());
                                        recordPurchase(inventory, sku, purchaseData.getProductId(), purchaseData.getServer(), null);
                                    }
                                }
                            } else {
                                PDGLog.message("isFailure: " + result.getMessage());
                            }
                        }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful purchase flow. It tracks the purchase price, then hands the owned
     * purchase for sku to recordPurchase.
     */
    public void queryPurchasedItems(final String sku, final String productId, final String server, final PDGListener.PurchaseCallback responCallback) {
        try {
            mHelper.queryInventoryAsync(true, getSku(), null,
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                            if(result.isSuccess()) {
                                PDGLog.message("Query purchased item success.");
                                SkuDetails skuDetail = inventory.getSkuDetails(sku);
                                trackPurchase(skuDetail, productId);
                                recordPurchase(inventory, sku, productId, server, responCallback);
                            } else {
                                PDGLog.message("isFailure: " + result.getMessage());
                                responCallback.onPurchaseFailed("query", result.getMessage());
                            }
                        }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            responCallback.onPurchaseFailed("IabException", "Purchase Failed.");
        }
    }

    /**
     * Builds the same body as recordPurchase, including the raw purchase JSON and signature, but
     * posts to /purchase. Both outcomes are only logged.
     */
    public void recordConsume(Purchase purchase, String productId, String server) {
        HashMap<String, String> bodyRequest = new HashMap<>();
        bodyRequest.put("payment", "google");
        bodyRequest.put("product", "dawnbreak");
        bodyRequest.put("item", purchase.getSku());
        bodyRequest.put("data", purchase.getOriginalJson());
        bodyRequest.put("game", "1");
        bodyRequest.put("username", PDGDataPref.getPrefData(context, "user_name"));
        bodyRequest.put("account", PDGDataPref.getPrefData(context, "user_id"));
        bodyRequest.put("role", "1");
        bodyRequest.put("channel", "1");
        bodyRequest.put("server", server);
        bodyRequest.put("extension", productId);
        bodyRequest.put("signature", purchase.getSignature());
        new PDGRequest("post", BILLING_URL + "/purchase", bodyRequest, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String eCode, String response) {
                PDGLog.message("eCode: " + eCode + "\nresponse: " + response);
            }

            @Override
            public void onRequestSuccess(String response) {
                PDGLog.message("Result: " + response);
            }
        }).execute();
    }

    /**
     * Success means the server answered with status 1; the raw response then goes to
     * onPurchaseSuccess. A network failure or any other status opens a retry dialog that resends
     * the same purchase.
     */
    public void recordConsume(final Purchase purchase, final String productId, final String server, final PDGListener.PurchaseCallback responCallback) {
        HashMap<String, String> bodyRequest = new HashMap<>();
        bodyRequest.put("payment", "google");
        bodyRequest.put("product", "dawnbreak");
        bodyRequest.put("item", purchase.getSku());
        bodyRequest.put("data", purchase.getOriginalJson());
        bodyRequest.put("game", "1");
        bodyRequest.put("username", PDGDataPref.getPrefData(context, "user_name"));
        bodyRequest.put("account", PDGDataPref.getPrefData(context, "user_id"));
        bodyRequest.put("role", "1");
        bodyRequest.put("channel", "1");
        bodyRequest.put("server", server);
        bodyRequest.put("extension", productId);
        bodyRequest.put("signature", purchase.getSignature());
        new PDGRequest("post", BILLING_URL + "/purchase", bodyRequest, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String eCode, String response) {
                PDGLog.message("eCode: " + eCode + "\nresponse: " + response);
                // The retry calls this method again with the same arguments, so it can repeat as
                // many times as the user chooses to retry.
                UIHelper.createCustomDialog((Activity) context, context.getResources().getString(R.string.txt_topup_fail), context.getResources().getString(R.string.txt_retry), new Runnable() {
                    @Override
                    public void run() {
                        recordConsume(purchase, productId, server, responCallback);
                    }
                });
            }

            @Override
            public void onRequestSuccess(String response) {
                PDGLog.message("Result: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("status") == 1) {
                        responCallback.onPurchaseSuccess(response);
                    } else {
                        UIHelper.createCustomDialog((Activity) context, context.getResources().getString(R.string.txt_topup_fail), context.getResources().getString(R.string.txt_retry), new Runnable() {
                            @Override
                            public void run() {
                                recordConsume(purchase, productId, server, responCallback);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable response or a missing integer status ends the flow through
                    // onPurchaseFailed rather than through a retry.
                    responCallback.onPurchaseFailed("json", "failed parsing data.");
                }
            }
        }).execute();
    }

    /**
     * First server step for both new and restored purchases, sent to /request. Consumption starts
     * only after the server returns status 1, so until then the purchase stays owned in the store
     * and is offered again by the next restore query.
     */
    public void recordPurchase(final Inventory inventory, final String sku, final String productId, final String server, final PDGListener.PurchaseCallback responCallback) {
        final Purchase purchase = inventory.getPurchase(sku);
        HashMap<String, String> bodyRequest = new HashMap<>();
        bodyRequest.put("payment", "google");
        bodyRequest.put("product", "dawnbreak");
        bodyRequest.put("item", purchase.getSku());
        bodyRequest.put("data", purchase.getOriginalJson());
        bodyRequest.put("game", "1");
        bodyRequest.put("username", PDGDataPref.getPrefData(context, "user_name"));
        bodyRequest.put("account", PDGDataPref.getPrefData(context, "user_id"));
        bodyRequest.put("role", "1");
        bodyRequest.put("channel", "1");
        bodyRequest.put("server", server);
        bodyRequest.put("extension", productId);
        bodyRequest.put("signature", purchase.getSignature());
        new PDGRequest("post", BILLING_URL + "/request", bodyRequest, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String eCode, String response) {
                PDGLog.message("eCode: " + eCode + "\nresponse: " + response);
                // Shown even when responCallback is null, so restore requests that fail at the
                // network level also bring up a retry dialog.
                UIHelper.createCustomDialog((Activity) context, context.getResources().getString(R.string.txt_purchase_flow_error), context.getResources().getString(R.string.txt_retry), new Runnable() {
                    @Override
                    public void run() {
                        recordPurchase(inventory, sku, productId, server, responCallback);
                    }
                });
            }

            @Override
            public void onRequestSuccess(String response) {
                PDGLog.message("Result: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("status") == 1) {
                        // The callback decides the consume overload: the callback variant reports
                        // on to the caller, while the other variant serves restores.
                        if (responCallback != null) {
                            consumeItem(inventory, sku, productId, server, responCallback);
                        } else {
                            consumeItem(inventory, sku, productId, server);
                        }
                    } else if (responCallback != null) {
                        UIHelper.createCustomDialog((Activity) context, context.getResources().getString(R.string.txt_purchase_flow_error), context.getResources().getString(R.string.txt_retry), new Runnable() {
                            @Override
                            public void run() {
                                recordPurchase(inventory, sku, productId, server, responCallback);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responCallback != null) responCallback.onPurchaseFailed("json", "failed parsing data.");
                }
            }
        }).execute();
    }

    /**
     * Sends the store's price and currency for the SKU, plus the stored user id, to
     * PDGTracking.trackEventPurchase.
     */
    public void trackPurchase(SkuDetails skuDetail, String productId) {
        String detailPrices = skuDetail.getPrice();
        String detailType = skuDetail.getType();
        String detailSku = skuDetail.getSku();
        String detailCurrency = skuDetail.getPriceCurrencyCode();
        String userId = PDGDataPref.getPrefData(context, "user_id");

        // Integer division keeps whole currency units only; for example, 4,990,000 micros gives 4,
        // and the fraction is dropped.
        long price = skuDetail.getPriceAmountMicros() / 1000000L;
        PDGTracking.trackEventPurchase(price, detailType, detailSku, productId, detailCurrency, userId);

        long priceMicro = skuDetail.getPriceAmountMicros();
        PDGLog.message("SKU DETAIL: " +
                "\nCurrency: " + detailCurrency +
                "\nPrice: " + detailPrices +
                "\nMicroPrices: " + priceMicro +
                "\nPricesFormatted: " + price);
    }
}
