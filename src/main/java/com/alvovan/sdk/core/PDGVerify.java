/*
 * Handles the step after a verification code has gone to a user's contact. Each call reads the
 * stored authorization header, verification token and target contact from preferences, posts them
 * to a verify endpoint and passes the outcome to a CoreRequestListener. Calls depend on those
 * stored values having been set beforehand. Only resend inspects the response body; cancel and
 * phone treat any successful request as success.
 */
package com.alvovan.sdk.core;

import android.content.Context;

import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGJsonParser;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGRequest;

import java.util.HashMap;

public class PDGVerify extends PDGConfig {

    /**
     * Used only to read preferences and, in resend, to build the JSON parser.
     */
    private Context context;

    public PDGVerify(Context context){
        this.context = context;
    }

    /**
     * Cancel verification code that sent to user's contact.
     * @param listener - listener to get response after verification request.
     */
    public void cancel(final PDGListener.CoreRequestListener listener){

        // The stored value is set as the header exactly as read, with no prefix added here.
        final String authorization = PDGDataPref.getPrefData(context, "authorization");
        final String verifyToken = PDGDataPref.getPrefData(context, "verify_token");
        final String registerTo = PDGDataPref.getPrefData(context, "register_to");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", verifyToken);
        params.put("to", registerTo);
        // The request itself goes out as post; the delete intent travels only in this _method
        // field.
        params.put("_method", "delete");

        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/verify", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {
                // The response body is ignored, so any request that succeeds counts as cancelled.
                listener.onRequestSuccess();
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }
        });
        request.setHeader(authorization);
        request.execute();
    }

    /**
     * Verify code that sent to user phone number.
     * @param code - code that sent to user in SMS.
     * @param listener - listener to get response after verification request.
     */
    public void phone(String code, final PDGListener.CoreRequestListener listener){

        final String authorization = PDGDataPref.getPrefData(context, "authorization");
        final String verifyToken = PDGDataPref.getPrefData(context, "verify_token");
        final String registerTo = PDGDataPref.getPrefData(context, "register_to");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", verifyToken);
        params.put("to", registerTo);
        // Same token and contact as cancel and resend, plus the code the user typed from the SMS.
        params.put("code", code);

        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/verify", params, new PDGListener.RequestListener() {

            @Override
            public void onRequestSuccess(String json) {
                // No parsing here, so a successful request body is never checked for an error
                // payload.
                listener.onRequestSuccess();
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }

        });
        request.setHeader(authorization);
        request.execute();
    }

    /**
     * Resend verification code to the user's contact stored for this verification.
     * @param listener - listener to get response after verification request.
     */
    public void resend(final PDGListener.CoreRequestListener listener){

        final String authorization = PDGDataPref.getPrefData(context, "authorization");
        final String verifyToken = PDGDataPref.getPrefData(context, "verify_token");
        final String registerTo = PDGDataPref.getPrefData(context, "register_to");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", verifyToken);
        params.put("to", registerTo);

        // Shares token and contact with the other calls but posts to the resend path instead of
        // the base verify path.
        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/verify/resend", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {

                PDGJsonParser parser = new PDGJsonParser(context);
                // A request that succeeds can still fail here: when parseVerifyData returns false,
                // the parser's error code and message go to onRequestFailed instead of success.
                if(parser.parseVerifyData(json)){
                    listener.onRequestSuccess();
                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }
        });
        request.setHeader(authorization);
        request.execute();

    }
}
