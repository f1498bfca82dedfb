/*
 * Creates accounts, either a guest identity or an email or phone account with password
 * confirmation. Each method reads the stored "authorization" preference as a request header, POSTs
 * form parameters through PDGRequest, and passes the response to a PDGJsonParser method. A true
 * result maps to listener.onRequestSuccess() with no data, and a false result to the parser's
 * error code and message. Request-level failures go straight to the listener. Unlike PDGLogin,
 * nothing here loads user data after success.
 */
package com.alvovan.sdk.core;

import android.content.Context;

import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGCipher;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGJsonParser;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MAIN_URL used below comes from PDGConfig.
 */
public class PDGRegister extends PDGConfig {

    private Context context;

    public PDGRegister(Context context) {
        this.context = context;
    }

    public void newGuest(final PDGListener.CoreRequestListener listener) {
        String basic = PDGDataPref.getPrefData(context, "authorization");
        String token = "";

        try {
            // getTime() is in milliseconds, so dividing by 1000 gives whole seconds as text, e.g.
            // 1234567 ms becomes "1234".
            String timestamp = String.valueOf(new Date().getTime() / 1000);
            JSONObject json = new JSONObject();
            // A fixed "client" value of "1" takes the place of the uuid used by PDGLogin.guest;
            // the token is otherwise built the same way.
            json.put("client", "1");
            json.put("time", timestamp);
            String sign = PDGCipher.encodeHmachSHA256(json.toString());
            // The token is the base64 of the JSON text, a dot, then the HMAC-SHA256 of that same
            // text.
            token = PDGCipher.encode64(json.toString()) + "." + sign;
        } catch (JSONException e) {
            // On failure token stays "" and the request is still sent with it.
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        PDGRequest request = new PDGRequest("post", MAIN_URL + "/api/user/guest", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                PDGJsonParser parser = new PDGJsonParser(context);
                // Guest registration is checked with parseGuestToken, while the email and phone
                // routes below use parseVerifyData.
                if (parser.parseGuestToken(data)) {
                    listener.onRequestSuccess();
                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }
        });
        // The header has to be set before execute(), which sends the request.
        request.setHeader(basic);
        request.execute();
    }

    public void withEmail(String email, String password, String passwordConfirmation, final PDGListener.CoreRequestListener listener) {
        String basic = PDGDataPref.getPrefData(context, "authorization");
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // password and password_confirmation are sent as given; nothing here compares them.
        params.put("password_confirmation", passwordConfirmation);

        PDGRequest request = new PDGRequest("post", MAIN_URL + "/api/user", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                PDGJsonParser parser = new PDGJsonParser(context);
                // The parser's boolean alone decides the outcome; no response data reaches the
                // listener.
                if (parser.parseVerifyData(data)) {
                    listener.onRequestSuccess();
                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }
        });
        request.setHeader(basic);
        request.execute();
    }

    public void withPhone(String countryCode, String phone, String password, String passwordConfirmation,  final PDGListener.CoreRequestListener listener) {
        String basic = PDGDataPref.getPrefData(context, "authorization");
        Map<String, String> params = new HashMap<>();
        // Same request shape as withEmail with a country code and phone in place of email, posted
        // to /api/user/phone.
        params.put("country", countryCode);
        params.put("phone", phone);
        params.put("password", password);
        params.put("password_confirmation", passwordConfirmation);

        PDGRequest request = new PDGRequest("post", MAIN_URL + "/api/user/phone", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                PDGJsonParser parser = new PDGJsonParser(context);
                if (parser.parseVerifyData(data)) {
                    listener.onRequestSuccess();
                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }
        });
        request.setHeader(basic);
        request.execute();
    }

}
