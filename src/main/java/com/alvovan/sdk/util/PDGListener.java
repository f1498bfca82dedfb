/*
 * Groups the SDK's callback interfaces for reporting results. Most pair a success method with a
 * failure method that carries an error code and message; the Google service one reports connection
 * events.
 */
package com.alvovan.sdk.util;

public class PDGListener {
    public interface GoogleServiceListener {
        void onConnected();
        void onConnectionFailed(int errorCode, String error);
        void onConnectionSuspended();
    }

    /**
     * Used by the Verify calls of the phone verify screen; success carries no data.
     */
    public interface CoreRequestListener {
        void onRequestFailed(String error, String message);
        void onRequestSuccess();
    }

    public interface PurchaseCallback {
        void onPurchaseFailed(String error, String message);
        void onPurchaseSuccess(String response);
    }

    public interface SDKListener {
        void onLoginCancelled();
        void onLoginSuccess(String token, String userId, String userName);
    }

    public interface ShareListener {
        void onShareFailed(String error);
        void onShareSuccess();
    }

    /**
     * PDGRequest passes the body on status 200, and the code with a body otherwise.
     */
    public interface RequestListener {
        void onRequestFailed(String error, String message);
        void onRequestSuccess(String data);
    }
}
