/*
 * Connects the app to the Facebook SDK for login, account linking, sharing and analytics events.
 * The constructor initializes the SDK, a callback manager and an event logger, and reInitalize
 * repeats the SDK and logger setup for a new context. doLogin starts a read-permission login and,
 * on success, sends the access token either to bind, which links it to the signed-in user, or to
 * processLogin, which signs in with it. Both post to the backend under MAIN_URL and then pass the
 * same listener to PDGCore's user-data fetch. The login callback runs only when the host forwards
 * activity results through getCallbackManager.
 */
package com.alvovan.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGJsonParser;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGRequest;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;

public class PDGFacebook extends PDGConfig {

    private CallbackManager callbackManager;
    private Context context;
    private AppEventsLogger logger;
    /**
     * Passed as the first argument to PDGTracking.eventLevel, so the level events logged here take
     * their name from this tag and the level.
     */
    String host = "fb";

    /**
     * The SDK is set up before the logger that every track method shares is created.
     */
    public PDGFacebook(Context context) {
        FacebookSdk.sdkInitialize(context);
        this.callbackManager = CallbackManager.Factory.create();
        this.context = context;
        logger = AppEventsLogger.newLogger(context);
    }

    /**
     * Sends a PATCH, expressed as a POST with a _method override, that links the Facebook token to
     * the account authorized by the stored user_access_token bearer value. On success it does not
     * answer the listener itself; it refreshes the user through PDGCore, which then does.
     */
    public void bind(String id, final PDGListener.CoreRequestListener listener){

        String url = MAIN_URL + "/api/me/facebook";
        String access_token = "Bearer " + PDGDataPref.getPrefData(context, "user_access_token");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", id);
        params.put("_method", "patch");

        PDGRequest pdgRequest = new PDGRequest("post", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String status) {
                listener.onRequestFailed(errorCode, status);
            }

            @Override
            public void onRequestSuccess(String output) {
                PDGCore.instance().User().getData(listener);
            }
        });

        pdgRequest.setHeader(access_token);
        pdgRequest.execute();

    }

    /**
     * The stored context must be an Activity, because it is cast to one to start the login. A
     * method of "bind" sends the resulting token to bind, and any other value sends it to
     * processLogin.
     */
    public void doLogin(final String method, final PDGListener.CoreRequestListener listener){

        LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("email", "public_profile"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (method.equals("bind")){
                    bind(loginResult.getAccessToken().getToken(), listener);
                } else {
                    processLogin(loginResult.getAccessToken().getToken(), listener);
                }
            }

            @Override
            public void onCancel() {
                listener.onRequestFailed("facebook", "Cancelled.");
            }

            @Override
            public void onError(FacebookException error) {

                error.printStackTrace();
                PDGLog.message(error.getMessage());

                // When the SDK reports that a different Facebook user is signed in, logging out
                // clears that session so a later attempt starts fresh; the failure is still
                // reported.
                if (error.getMessage().equals("User logged in as different Facebook user.")) {
                    LoginManager.getInstance().logOut();
                }

                listener.onRequestFailed("facebook", error.getMessage());

            }
        });
    }

    /**
     * Hosts must pass activity results into this manager, or the callback registered in doLogin
     * never runs.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Signs in with the Facebook token and sends the stored authorization preference as the header
     * without the Bearer prefix that bind and unBind add. When parseUserToken returns true the
     * user data is fetched with the "FB" tag; otherwise the parser's error code and message go to
     * the listener.
     */
    private void processLogin(String id, final PDGListener.CoreRequestListener listener){

        String url = MAIN_URL + "/api/login/facebook";
        String access_token = PDGDataPref.getPrefData(context, "authorization");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", id);

        PDGRequest pdgRequest = new PDGRequest("post", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String status) {
                listener.onRequestFailed(errorCode, status);
            }

            @Override
            public void onRequestSuccess(String output) {

                PDGJsonParser jsonParser = new PDGJsonParser(context);

                if (jsonParser.parseUserToken(output)){

                    PDGCore.instance().User().getData("FB", listener);

                } else {

                    listener.onRequestFailed(jsonParser.getErrorCode(), jsonParser.getMessage());

                }

            }
        });

        pdgRequest.setHeader(access_token);
        pdgRequest.execute();

    }

    /**
     * Replaces the stored context, so later logins, binds and requests use the new one, while the
     * existing callback manager is kept.
     */
    public void reInitalize(Context context){

        FacebookSdk.sdkInitialize(context);
        this.context = context;
        logger = AppEventsLogger.newLogger(context);

    }

    /**
     * Each share method opens the SDK's ShareDialog on the activity passed in, not on the stored
     * context.
     */
    public void shareLink(Activity activity, String contentTitle, String contentURL) {

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentURL))
                .build();

        new ShareDialog(activity).show(content);

    }

    public void sharePhoto(Activity activity, Bitmap image) {

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        new ShareDialog(activity).show(content);

    }

    public void shareVideo(Activity activity, String filePath) {

        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(Uri.parse(filePath))
                .build();

        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(video)
                .build();

        new ShareDialog(activity).show(content);

    }

    public void trackCreateCharacter(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent("Create_Character", params);
    }

    public void trackEventLogin(String platform, String userID) {
        Bundle params = new Bundle();
        params.putString("method", platform);
        params.putString("accountId", userID);
        logger.logEvent("Login_Event", params);
    }

    /**
     * The amount becomes an exact BigDecimal. currencyCode must be an ISO 4217 code, or
     * Currency.getInstance throws IllegalArgumentException before anything is logged.
     */
    public void trackEventPurchase(long amount, String itemCategory, String itemID, String itemName,
                                   String currencyCode, String accountId) {
        BigDecimal bigDecimalAmount = BigDecimal.valueOf(amount);
        Currency currency = Currency.getInstance(currencyCode);
        logger.logPurchase(bigDecimalAmount, currency);
    }

    /**
     * Logs under the SDK's standard completed-registration event name, with the platform as the
     * registration-method parameter.
     */
    public void trackEventRegister(String platform) {
        Bundle params = new Bundle();
        params.putString("fb_registration_method", platform);
        logger.logEvent("fb_mobile_complete_registration", params);
    }

    public void trackLevelAchieved(String userID, String level) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent(PDGTracking.eventLevel(host, level), params);
    }

    /**
     * Unlike trackLevelAchieved, this event name is fixed and the level travels as a parameter.
     */
    public void trackLevelUp(String userID, String level) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        params.putString("level", level);
        logger.logEvent("fb_mobile_level_achieved", params);
    }

    public void trackLoginFacebook(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent("Login_Facebook", params);
    }

    public void trackLoginGoogle(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent("Login_Google", params);
    }

    public void trackLoginGuest(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent("Login_Guest", params);
    }

    public void trackLoginProdigyEmail(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent("Login_Prodigy_Email", params);
    }

    public void trackLoginProdigyPhone(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent("Login_Prodigy_Phone", params);
    }

    public void trackTutorialComplete(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        logger.logEvent("fb_mobile_tutorial_completion", params);
    }

    /**
     * Removes the link with a POST carrying a delete override and identifies it by the stored
     * user_facebook_auth_id. Success is reported straight to the listener without refreshing user
     * data.
     */
    public void unBind(final PDGListener.CoreRequestListener listener){

        String url = MAIN_URL + "/api/me/facebook";
        String access_token = "Bearer " + PDGDataPref.getPrefData(context, "user_access_token");
        String auth_id = PDGDataPref.getPrefData(context, "user_facebook_auth_id");

        HashMap<String, String> params = new HashMap<>();
        params.put("auth_id", auth_id);
        params.put("_method", "delete");

        PDGRequest pdgRequest = new PDGRequest("post", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String status) {
                listener.onRequestFailed(errorCode, status);
            }

            @Override
            public void onRequestSuccess(String output) {
                listener.onRequestSuccess();
            }
        });

        pdgRequest.setHeader(access_token);
        pdgRequest.execute();

    }

}
