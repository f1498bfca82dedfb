package com.alvovan.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing v3 helper and the Play Store behind it, which cannot
 * be had here. Setup succeeds and the purchase flow runs through an activity result as with the
 * real store, but the store never sells: every purchase ends unpaid, as when the player cancels,
 * and the inventory holds no purchase. The public key is not checked.
 */
public class IabHelper {
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The store: what it sells, its product details, and the purchases it records as owned until
     * they are consumed. This one sells nothing.
     */
    public static class Store {
        public final Map<String, Purchase> owned = new HashMap<>();

        public Purchase buy(String sku) {
            return null;
        }

        public SkuDetails details(String sku) {
            return null;
        }
    }

    public static Store store = new Store();

    private String pendingSku;
    private int pendingRequestCode;
    private OnIabPurchaseFinishedListener pendingListener;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (purchase != null && store.owned.remove(purchase.getSku()) != null) {
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned."));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        pendingListener = null;
    }

    /**
     * Feeds the result of the store's purchase screen; false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingListener = null;

        Purchase purchase = store.buy(pendingSku);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
        } else {
            store.owned.put(pendingSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }
        return true;
    }

    /**
     * Opens the store's purchase screen for a result under requestCode.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        if (pendingListener != null) {
            throw new IabAsyncInProgressException("Can't start purchase of " + sku + ": another purchase is in progress.");
        }
        pendingSku = sku;
        pendingRequestCode = requestCode;
        pendingListener = listener;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        Inventory inventory = new Inventory();
        for (String sku : moreItemSkus) {
            if (store.owned.containsKey(sku)) {
                inventory.purchases.put(sku, store.owned.get(sku));
            }
            SkuDetails details = querySkuDetails ? store.details(sku) : null;
            if (details != null) {
                inventory.details.put(sku, details);
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }
}
