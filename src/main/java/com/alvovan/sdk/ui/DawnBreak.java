/*
 * Static entry points that a host game calls to use the SDK: starting it, login results, guest
 * checks, purchases, sharing, forwarding billing results and tracking events. Most calls delegate
 * to a module on the PDGCore singleton or read the stored "user_id" from PDGDataPref. startSdk
 * sets the billing context, the SDK listener and the Firebase context. onLoginSuccess and
 * onLoginCancelled call that listener, so startSdk must run before them. purchaseItem refreshes
 * the user data first and sends guests to the bind page instead of the purchase page.
 */
package com.alvovan.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.core.PDGTracking;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

public class DawnBreak {

    /**
     * Get the Facebook callback manager.
     */
    public static CallbackManager getFacebookCallback() {
        // Returns the callback manager held by PDGCore's Facebook module.
        return PDGCore.instance().Facebook().getCallbackManager();
    }

    /**
     * Get item purchase request code.
     */
    public static int getPurchaseCode() {
        return PDGCore.instance().Billing().getBillingRequestCode();
    }

    /**
     * Pass the item purchase result to billing.
     */
    public static void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        // All three activity result values are forwarded unchanged to the billing module.
        PDGCore.instance().Billing().handlePurchaseResult(requestCode, resultCode, data);
    }

    public static void logout(Context context) {
        // Only stored preferences are cleared; no listener is notified and no request is sent.
        PDGDataPref.clearToken(context);
        PDGDataPref.clearUserData(context);
    }

    /**
     * Callback after the user login is cancelled.
     */
    public static void onLoginCancelled(Activity activity) {
        // Uses the listener stored by startSdk, then closes the calling activity.
        PDGCore.instance().sdkListener.onLoginCancelled();
        activity.finish();
    }

    /**
     * Callback after the user is logged in successfully.
     */
    public static void onLoginSuccess(Activity activity) {
        // Passes the stored access token, user id and user name, in that order.
        PDGCore.instance().sdkListener.onLoginSuccess(
                PDGDataPref.getPrefData(activity, "user_access_token"),
                PDGDataPref.getPrefData(activity, "user_id"),
                PDGDataPref.getPrefData(activity, "user_name")
        );
        activity.finish();
    }

    /**
     * Function to open the user bind page.
     */
    public static void openBindPage(Activity activity) {
        UIHelper.openActivity(activity, DawnBindActivity.class);
    }

    /**
     * Function to open the SDK page.
     */
    public static void openSdkPage(Activity activity) {
        UIHelper.openActivity(activity, DawnSDKActivity.class);
    }

    /**
     * Function to return user is guest or not.
     */
    public static boolean playerIsGuest() {
        return PDGCore.instance().User().isGuest();
    }

    /**
     * Function to purchase an item.
     */
    public static void purchaseItem(
        final Activity root,
        final String sku,
        final String productId,
        final String server,
        final PDGListener.PurchaseCallback listener
    ) {
        // Initialize loading screen.
        final Dialog loading = UIHelper.createLoadingDialog(root);
        // isGuest is checked only after this user data request succeeds.
        PDGCore.instance().User().getData(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestSuccess() {
                // Disable loading screen.
                loading.dismiss();

                if (PDGCore.instance().User().isGuest()) {
                    // A guest's purchase fails right away with tag "purchase_failed", and a yes/no
                    // dialog then offers the bind page, which the Runnable opens.
                    listener.onPurchaseFailed(
                            "purchase_failed",
                            root.getResources().getString(R.string.txt_account_not_bound)
                    );
                    UIHelper.createCustomDialog(
                            root,
                            root.getResources().getString(R.string.txt_warn_guest_do_purchase),
                            root.getResources().getString(R.string.txt_yes),
                            root.getResources().getString(R.string.txt_no),
                            new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.openActivity(root, DawnBindActivity.class);
                        }
                    });
                } else {
                    // The Bundle carries only the three strings, so the callback is stored on
                    // PDGCore instead.
                    PDGCore.instance().setPurchaseCallback(listener);

                    Bundle args = new Bundle();
                    args.putString("sku", sku);
                    args.putString("productId", productId);
                    args.putString("server", server);

                    UIHelper.openActivity(root, DawnPurchaseActivity.class, args);
                }
            }

            @Override
            public void onRequestFailed(String resTag, String resMsg) {
                // Disable loading screen.
                loading.dismiss();

                PDGResponse.handleRequestError(root, resTag, resMsg);
                // A failed user data request shows an error popup and also fails the purchase with
                // tag "getUserData".
                listener.onPurchaseFailed("getUserData", "Failed to get user data.");
            }
        });
    }

    /**
     * Function to query in-app items available for purchase.
     */
    public static void queryInAppItem() {
        PDGCore.instance().Billing().queryItemAvailableForPurchase();
    }

    /**
     * Function to refresh the user data.
     */
    public static void refreshUserData(Activity activity, final PDGListener.CoreRequestListener listener) {
        // Initialize loading screen.
        final Dialog loading = UIHelper.createLoadingDialog(activity);
        // The loading dialog is dismissed before each result is forwarded unchanged to the
        // caller's listener.
        PDGCore.instance().User().getData(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestSuccess() {
                // Disable loading screen.
                loading.dismiss();

                listener.onRequestSuccess();
            }

            @Override
            public void onRequestFailed(String resTag, String resMsg) {
                // Disable loading screen.
                loading.dismiss();

                listener.onRequestFailed(resTag, resMsg);
            }
        });
    }

    /**
     * Function to open the SDK Share page.
     */
    public static void shareFacebook(Activity activity, String image, PDGListener.ShareListener listener) {
        // The share listener is stored on PDGCore and the image is passed as the "uri" extra.
        PDGCore.instance().setShareListener(listener);

        Bundle args = new Bundle();
        args.putString("uri", image);

        UIHelper.openActivity(activity, DawnShareActivity.class, args);
    }

    /**
     * Function to start the SDK.
     */
    public static void startSdk(Activity activity, PDGListener.SDKListener listener) {
        // The billing context is set before the main activity is opened, and the SDK listener and
        // Firebase context are set right after.
        PDGCore.instance().setBillingContext(activity);
        UIHelper.openActivity(activity, ProdigyMainActivity.class);
        PDGCore.instance().setSDKListener(listener);

        // Sets the Firebase context used for tracking.
        PDGCore.instance().setFirebaseContext(activity);
    }

    /**
     * Function to track character creation.
     */
    public static void trackCreateCharacter(Context context) {
        String userId = PDGDataPref.getPrefData(context, "user_id");
        PDGTracking.trackCreateCharacter(userId);
    }

    /**
     * Function to track level achievement.
     */
    public static void trackLevelAchieved(Context context, String level) {
        String userId = PDGDataPref.getPrefData(context, "user_id");

        // Only levels "1", "5", "10", "15" and "20" are tracked as level achieved. Level "3" is
        // tracked as tutorial complete instead. Any other value, such as "7", tracks nothing.
        switch (level) {
            case "1":
                PDGTracking.trackLevelAchieved(userId, level);
                break;
            case "3":
                PDGTracking.trackTutorialComplete(userId);
                break;
            case "5":
                PDGTracking.trackLevelAchieved(userId, level);
                break;
            case "10":
                PDGTracking.trackLevelAchieved(userId, level);
                break;
            case "15":
                PDGTracking.trackLevelAchieved(userId, level);
                break;
            case "20":
                PDGTracking.trackLevelAchieved(userId, level);
                break;
        }
    }

    /**
     * Function to track level up.
     */
    public static void trackLevelUp(Context context, String level) {
        String userId = PDGDataPref.getPrefData(context, "user_id");
        // Unlike trackLevelAchieved, every level is sent here without filtering.
        PDGTracking.trackLevelUp(userId, level);
    }


    /**
     * Function to track player login.
     */
    public static void trackLogin(Context context) {
        String userId = PDGDataPref.getPrefData(context, "user_id");
        // The first argument is always the fixed label "LOGIN".
        PDGTracking.trackLogin("LOGIN", userId);
    }

    /**
     * Function to track player tutorial complete.
     */
    public static void trackTutorialComplete(Context context) {
        String userId = PDGDataPref.getPrefData(context, "user_id");
        PDGTracking.trackTutorialComplete(userId);
    }
}
