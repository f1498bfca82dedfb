package com.alvovan.sdk.core;

import android.content.Context;

import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGJsonParser;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call reads its credentials from preferences at call time and reports only through the
 * listener. The instance keeps nothing but the context.
 */
public class PDGUser extends PDGConfig {

    private Context   context;

    public PDGUser(Context context){
        this.context = context;
    }

    /**
     * Send email verification whenever user want to bind account to email.
     * @param email - new email of user.
     * @param password - password for this account.
     * @param passwordConfirmation - match password.
     * @param listener - listener to get response after verification request.
     */
    public void bindEmail(String email, String password, String passwordConfirmation, final PDGListener.CoreRequestListener listener){

        // The access token gets the "Bearer " prefix here. The reset-password calls send the
        // stored authorization value unchanged instead.
        final String accessToken = "Bearer "+ PDGDataPref.getPrefData(context, "user_access_token");

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("password_confirmation", passwordConfirmation);

        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/me/email", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {

                PDGJsonParser parser = new PDGJsonParser(context);
                // A transport success is not enough: a body that parseVerifyData rejects is
                // reported as a failure with the parser's error code and message.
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
        request.setHeader(accessToken);
        request.execute();

    }

    /**
     * Send phone verification whenever user want to bind account to phone number.
     * @param country - user's country.
     * @param phone - new phone number of user.
     * @param password - password for this account.
     * @param passwordConfirmation - match password.
     * @param listener - listener to get response after verification request.
     */
    public void bindPhone(String country, String phone, String password, String passwordConfirmation, final PDGListener.CoreRequestListener listener){

        final String accessToken = "Bearer "+ PDGDataPref.getPrefData(context, "user_access_token");

        HashMap<String, String> params = new HashMap<>();
        params.put("country", country);
        params.put("phone", phone);
        params.put("password", password);
        params.put("password_confirmation", passwordConfirmation);

        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/me/phone", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {

                PDGJsonParser parser = new PDGJsonParser(context);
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
        request.setHeader(accessToken);
        request.execute();
    }

    /**
     * Confirm password reset when user have filled new password and confirmation password.
     * @param password - new password.
     * @param passwordConfirmation - match password.
     * @param listener - listener to get response after verification request.
     */
    public void confirmResetPasswordPhone(String password, String passwordConfirmation, final PDGListener.CoreRequestListener listener){

        // Both values come from preferences, so an earlier verification step must have stored
        // verify_token before this is called.
        final String authorization = PDGDataPref.getPrefData(context, "authorization");
        final String verifyToken = PDGDataPref.getPrefData(context, "verify_token");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", verifyToken);
        params.put("password", password);
        params.put("password_confirmation", passwordConfirmation);
        // The request goes out as POST with _method naming PATCH. The path is the same as
        // resetPasswordPhone; this field plus the token is what separates the two calls.
        params.put("_method", "patch");

        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL  + "/api/password/phone", params, new PDGListener.RequestListener() {
            // Success is reported without parsing the body.
            @Override
            public void onRequestSuccess(String json) {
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
     * Get current user's data from server and parse it.
     * @param listener - get response from serve after request.
     */
    public void getData(final PDGListener.CoreRequestListener listener){

        final String accessToken = "Bearer "+ PDGDataPref.getPrefData(context, "user_access_token");

        HashMap<String, String> params = new HashMap<>();

        PDGRequest request = new PDGRequest("get", PDGConfig.MAIN_URL + "/api/me", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {

                PDGJsonParser parser = new PDGJsonParser(context);
                if(parser.parseUserData(json)){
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
        request.setHeader(accessToken);
        request.execute();
    }

    /**
     * Login or registration variant. After loading the user it fires tracking and, when no name is
     * stored, assigns a default name before the listener is answered.
     */
    public void getData(final String registerCode, final PDGListener.CoreRequestListener listener){

        final String accessToken = "Bearer "+PDGDataPref.getPrefData(context, "user_access_token");

        HashMap<String, String> params = new HashMap<>();

        PDGRequest request = new PDGRequest("get", PDGConfig.MAIN_URL + "/api/me", params, new PDGListener.RequestListener() {

            @Override
            public void onRequestSuccess(String json) {

                PDGJsonParser parser = new PDGJsonParser(context);
                if(parser.parseUserData(json)){
                    // Read after parseUserData has run, not before the request.
                    final String userId = PDGDataPref.getPrefData(context, "user_id");

                    // The top-level "account" flag decides register versus login. Only a register
                    // entry tracks the registration and level "1".
                    if (userEntryRegister(json)) {
                        PDGLog.message("entry type register");
                        PDGTracking.trackRegister(registerCode);
                        PDGTracking.trackLevelAchieved(userId, "1");
                    } else {
                        PDGLog.message("entry type login");
                    }

                    // Tracked for both register and login entries.
                    PDGTracking.trackLoginMethod(registerCode, userId);

                    final String userName = PDGDataPref.getPrefData(context, "user_name");
                    if(userName.equals("")){

                        // The default name is the register code followed by the user id; for
                        // example, "fb" and "123" give "fb123".
                        String defaultName = registerCode + userId;

                        // The listener is answered by update, which refetches through the
                        // one-argument getData. That overload does no tracking or renaming, so
                        // this does not loop.
                        update("name", defaultName, listener);
                    } else {
                        listener.onRequestSuccess();
                    }

                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }
        });
        request.setHeader(accessToken);
        request.execute();

    }

    /**
     * Check whether user is guest or not. if user UUID not empty, user is guest otherwise
     * not.
     * @return true if a user UUID is stored.
     */
    public boolean isGuest(){
        String userUUID = PDGDataPref.getPrefData(context, "user_uuid");
        // A non-empty stored UUID means guest. An empty one means a signed-in account.
        return userUUID.length() > 0;
    }

    /**
     * Send verification when user have forgot password and want to reset their password. This
     * verification will be sent via email.
     * @param to - user's contact which they want to get verification code (Email)
     * @param listener - listener to get response after verification request.
     */
    public void resetPasswordEmail(final String to, final PDGListener.CoreRequestListener listener){

        // Sent unchanged, without the "Bearer " prefix used for signed-in calls.
        final String authorization = PDGDataPref.getPrefData(context, "authorization");

        HashMap<String, String> params = new HashMap<>();
        params.put("email", to);

        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/password", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {

                PDGJsonParser parser = new PDGJsonParser(context);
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

    /**
     * Send verification when user have forgot password and want to reset their password. This
     * verification will be sent via SMS.
     * @param countryCode - user's country
     * @param phone - user's phone number which they want to get verification code.
     * @param listener - listener to get response after verification request.
     */
    public void resetPasswordPhone(String countryCode, String phone, final PDGListener.CoreRequestListener listener){

        final String authorization = PDGDataPref.getPrefData(context, "authorization");

        HashMap<String, String> params = new HashMap<>();
        params.put("country", countryCode);
        params.put("phone", phone);

        // Same path as confirmResetPasswordPhone: a plain POST here requests the code, while the
        // PATCH there sets the new password.
        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/password/phone", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {

                PDGJsonParser parser = new PDGJsonParser(context);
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

    /**
     * Posts a support ticket to a separate helpdesk host rather than MAIN_URL, with no
     * authorization header. Success is reported without reading the body.
     */
    public void sendSupport(String subject, String email, String fullName, String content,final PDGListener.CoreRequestListener listener) {

        HashMap<String, String> request = new HashMap<>();
        request.put("subject", subject);
        request.put("email", email);
        request.put("fullname", fullName);
        request.put("contents", content);
        // Fixed department id sent with every ticket.
        request.put("departmentid", "42");

        PDGRequest pdgRequest = new PDGRequest("post", "https://cs.helpdesk.example/shareapi/postTicket.php", request, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {
                listener.onRequestSuccess();
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }
        });
        pdgRequest.execute();
    }

    /**
     * Update user data according to parameter that want to change
     * @param key - parameter that want to change
     * @param value - value of parameter.
     * @param listener - listener to get response after verification request.
     */
    public void update(String key, String value, final PDGListener.CoreRequestListener listener){

        final String accessToken = "Bearer "+ PDGDataPref.getPrefData(context, "user_access_token");
        // Default target for keys other than email. A key other than email, name or birthday sends
        // no fields at all.
        String requestUpdate = MAIN_URL + "/api/me";

        HashMap<String, String> params = new HashMap<>();

        if(key.equals("email")){
            requestUpdate = MAIN_URL + "/api/me/email";
            params.put(key, value);
            params.put("_method", "patch");
        } else if(key.equals("name")) {
            // The profile endpoint receives name and birthday together, so the one not being
            // changed is resent from preferences. Surname and gender are always sent as fixed
            // values.
            String userBirth = PDGDataPref.getPrefData(context, "user_birthday");

            params.put(key, value);
            params.put("birthday", userBirth);
            params.put("surname", "m");
            params.put("gender", "male");
            params.put("_method", "patch");
        } else if(key.equals("birthday")){
            String userName = PDGDataPref.getPrefData(context, "user_name");

            params.put(key, value);
            params.put("name", userName);
            params.put("surname", "m");
            params.put("gender", "male");
            params.put("_method", "patch");
        }

        PDGRequest request = new PDGRequest("post", requestUpdate, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {
                // On success the user is reloaded, and the listener fires only after that reload
                // succeeds or fails.
                getData(listener);
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }
        });
        request.setHeader(accessToken);
        request.execute();
    }

    /**
     * Update user by changing contact to new one, user's name and birthday by filling new data
     * @param email - new email that want to bind
     * @param phone - new phone number that want to bind.
     * @param name - new or old name of user. (filled with old one if they does't want to change it).
     * @param birthday - new or old birthday of user (filled with old one if they does't want to change it).
     * @param listener - listener to get response after verification request.
     */
    public void update(String email, String phone, String name, String birthday, final PDGListener.CoreRequestListener listener){

        final String accessToken = "Bearer "+ PDGDataPref.getPrefData(context, "user_access_token");

        // All four fields are always sent, so callers pass the current values for anything they do
        // not want to change.
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("phone", phone);
        params.put("name", name);
        params.put("birthday", birthday);
        params.put("_method", "patch");

        PDGRequest request = new PDGRequest("post", PDGConfig.MAIN_URL + "/api/me", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestSuccess(String json) {
                // The listener is answered only after the refetch, so local user data is reloaded
                // before success is reported.
                getData(listener);
            }

            @Override
            public void onRequestFailed(String errorCode, String message) {
                listener.onRequestFailed(errorCode, message);
            }
        });
        request.setHeader(accessToken);
        request.execute();
    }

    /**
     * Read the "account" flag of the user response; false if it is missing or invalid.
     * @param json - user data response.
     */
    boolean userEntryRegister(String json) {

        // Stays false when the body is not valid JSON, or when "account" is absent or cannot be
        // read as a boolean, because getBoolean throws JSONException in those cases.
        boolean accountStatus = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            accountStatus = jsonObject.getBoolean("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return accountStatus;

    }
}
