/*
 * Process-wide holder, reached through instance(), for the SDK's feature modules, listeners and
 * token helpers. initialize(context) creates most modules, while billing and firebase come only
 * from setBillingContext and setFirebaseContext; each getter returns null until its module has
 * been built. The remaining methods request a client-credentials token and compare stored expiry
 * values, in Unix seconds, with the current clock.
 */
package com.alvovan.sdk.core;

import android.content.Context;

import com.alvovan.sdk.util.PDGCipher;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGJsonParser;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGRequest;

import java.util.HashMap;

public class PDGCore extends PDGConfig {

    /**
     * Created on the first instance() call and reused afterwards.
     */
    private static PDGCore core;

    private PDGAppsflyer appsflyer;
    private PDGBilling billing;
    private PDGCountry country;
    private PDGFacebook facebook;
    private PDGFirebase firebase;
    private PDGGoogle google;
    private PDGLogin login;
    private PDGNews news;
    private PDGRegister register;
    private PDGUser user;
    private PDGVerify verify;
    /**
     * Public and also set through the matching setters below; nothing in this class reads these
     * fields.
     */
    public PDGListener.PurchaseCallback purchaseCallback;
    public PDGListener.SDKListener sdkListener;
    public PDGListener.ShareListener shareListener;

    public PDGCore() {
        super();
        // Every new instance starts in production mode through the inherited PDGConfig setter.
        setMode("production");
    }

    public static PDGCore instance() {
        return core != null ? core : (core = new PDGCore());
    }

    public PDGAppsflyer Appsflyer() {
        return appsflyer;
    }

    public PDGBilling Billing() {
        return billing;
    }

    public PDGCountry Country() {
        return country;
    }

    public PDGFacebook Facebook() {
        return facebook;
    }

    public PDGFirebase Firebase() {
        return firebase;
    }

    public PDGGoogle Google() {
        return google;
    }

    public PDGLogin Login() {
        return login;
    }

    public PDGNews News() {
        return news;
    }

    public PDGRegister Register() {
        return register;
    }

    public PDGUser User() {
        return user;
    }

    public PDGVerify Verify() {
        return verify;
    }

    /**
     * Posts a client-credentials grant with scope "*". Success is reported only when
     * PDGJsonParser.parseCredentialToken accepts the response; otherwise the parser's error code
     * and message are passed on, and transport failures are forwarded unchanged.
     */
    public void getCredentialsToken(final Context context, final PDGListener.CoreRequestListener listener) {
        HashMap<String, String> bodyRequest = new HashMap<>();
        bodyRequest.put("grant_type", "client_credentials");
        bodyRequest.put("client_id", clientId);
        bodyRequest.put("client_secret", PDGCipher.decode64("ZEZhQpd5EcVTSMn4TTXdRSKJeHSqF3ULriPQBoYeQ8IUJPuNTXhthX=="));
        bodyRequest.put("scope", "*");
        new PDGRequest("post", MAIN_URL + ENDPOINT_GET_TOKEN, bodyRequest, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String response) {
                PDGJsonParser jsonResult = new PDGJsonParser(context);
                if (jsonResult.parseCredentialToken(response)) {
                    listener.onRequestSuccess();
                } else {
                    listener.onRequestFailed(jsonResult.getErrorCode(), jsonResult.getMessage());
                }
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }
        }).execute();
    }

    /**
     * Creates every module except billing and firebase, which are set through their own setters.
     * Calling it again replaces all of them.
     */
    public void initialize(Context context) {
        verify = new PDGVerify(context);
        register = new PDGRegister(context);
        login = new PDGLogin(context);
        user = new PDGUser(context);
        country = new PDGCountry(context);
        facebook = new PDGFacebook(context);
        google = new PDGGoogle(context);
        news = new PDGNews(context);
        appsflyer = new PDGAppsflyer(context);
    }

    public boolean isFirstSetup() {
        // user is assigned only in initialize(), so this stays true until initialize() has run.
        return user == null;
    }

    /**
     * expires_at is an absolute time in Unix seconds; null or non-numeric input throws
     * NumberFormatException. With current 1000, expires_at 999 gives true and 1000 gives false.
     */
    public boolean isTokenExpires(String expires_at) {
        long current = (System.currentTimeMillis() / 1000),
             expired = Long.parseLong(expires_at);
        PDGLog.message("current: " + current +
                        "\nexpired: " + expired);
        return current > expired;
    }

    public void setBillingContext(Context context) {
        billing = new PDGBilling(context);
    }

    public void setFirebaseContext(Context context) {
        firebase = new PDGFirebase(context);
    }

    public void setPurchaseCallback(PDGListener.PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    public void setSDKListener(PDGListener.SDKListener sdkListener) {
        this.sdkListener = sdkListener;
    }

    public void setShareListener(PDGListener.ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * Values are in seconds. This returns true only when create_at lies more than expires_in
     * seconds before the current time. Non-numeric input throws.
     */
    public boolean tokenCredentialsExpires(String expires_in, String create_at) {
        long current = System.currentTimeMillis()/1000,
             expiresIn = Long.parseLong(expires_in),
             createAt = Long.parseLong(create_at);
        // Example: create_at 1000 and expires_in 3600 give false at 4600, since 3600 is not
        // greater than 3600, and true from 4601.
        return (current - createAt) > expiresIn;
    }

    /**
     * Null or non-numeric input counts as expired. The limit is code_accepted plus expires_in; for
     * example, 1000 plus 300 expires at 1300.
     */
    public boolean verificationCodeExpires(String expires_in, String code_accepted) {
        boolean result;
        if(expires_in == null || code_accepted == null) result = true;
        else {
            try {
                long expiresIn = Long.parseLong(expires_in);
                long codeAccepted = Long.parseLong(code_accepted);
                long codeShouldExpires = codeAccepted + expiresIn;
                long current = System.currentTimeMillis() / 1000;
                PDGLog.message("expires_in: " + expiresIn +
                        "\ncode_accepted:" + codeAccepted +
                        "\ncode_should_expires: " + codeShouldExpires +
                        "\ncurrent_time: " + current);
                // Uses >=, so the code counts as expired at exactly the limit second, unlike the
                // strict > in tokenCredentialsExpires.
                result = current >= codeShouldExpires;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = true;
            }
        }
        return result;
    }

}
