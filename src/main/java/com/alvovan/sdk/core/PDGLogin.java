/*
 * Signs a user in by one of three routes and, on success, passes control to PDGCore's user object
 * to load account data. Each method builds form parameters, sends a POST through PDGRequest, and
 * hands the response to PDGJsonParser.parseUserToken. A true result calls
 * PDGCore.instance().User().getData with a method code ("GST", "PRE" or "PRPT") and the caller's
 * listener, so that call reports the final outcome. A false result reports the parser's error code
 * and message, and request-level failures go straight to the listener.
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
 * MAIN_URL, ENDPOINT_GET_TOKEN and clientId used below come from PDGConfig.
 */
public class PDGLogin extends PDGConfig {

    /**
     * Used both to read preferences and to build each PDGJsonParser in the callbacks.
     */
    private Context context;

    public PDGLogin(Context context) {
        this.context = context;
    }

    public void guest(final String uID, final PDGListener.CoreRequestListener listener) {
        // The stored "authorization" preference becomes the request header through setHeader;
        // guest and withPhone send it, while withEmail makes no setHeader call.
        String basic = PDGDataPref.getPrefData(context, "authorization");
        String token = "";
        try {
            // getTime() is in milliseconds, so integer division gives whole seconds as text, e.g.
            // 1234567 ms becomes "1234".
            String timestamp = String.valueOf(new Date().getTime() / 1000);
            JSONObject json = new JSONObject();
            json.put("uuid", uID);
            json.put("time", timestamp);

            // The token has the form "<base64 of the JSON text>.<HMAC-SHA256 of the same JSON
            // text>", with both parts taken from the same two fields.
            String sign = PDGCipher.encodeHmachSHA256(json.toString());
            token = PDGCipher.encode64(json.toString()) + "." + sign;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        PDGRequest request = new PDGRequest("post", MAIN_URL + "/api/login/guest", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                PDGJsonParser parser = new PDGJsonParser(context);
                if (parser.parseUserToken(data)) {
                    // The listener is passed on rather than called here, so the caller's success
                    // comes from getData, tagged "GST" for guest login.
                    PDGCore.instance().User().getData("GST", listener);
                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }
        });
        // The header has to be set before execute(), which sends the request.
        request.setHeader(basic);
        request.execute();
    }

    /**
     * Requests a token from ENDPOINT_GET_TOKEN; a successful parse is tagged "PRE".
     */
    public void withEmail(String username, String password, final PDGListener.CoreRequestListener listener) {
        Map<String, String> params = new HashMap<>();
        // grant_type, client_id, client_secret, username and password together form an OAuth 2.0
        // password-grant token request.
        params.put("grant_type", "password");
        params.put("client_id", clientId);
        params.put("client_secret", PDGCipher.decode64("ZEZhQpd5EcVTSMn4TTXdRSKJeHSqF3ULriPQBoYeQ8IUJPuNTXhthX=="));
        params.put("username", username);
        params.put("password", password);

        new PDGRequest("post", MAIN_URL + ENDPOINT_GET_TOKEN, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                PDGJsonParser parser = new PDGJsonParser(context);
                if (parser.parseUserToken(data)) {
                    PDGCore.instance().User().getData("PRE", listener);
                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }
        }).execute();
    }

    /**
     * Sends country code, phone and password to /api/login/phone; a successful parse is tagged
     * "PRPT".
     */
    public void withPhone(String countryCode, String phone, String password, final PDGListener.CoreRequestListener listener) {
        String basic = PDGDataPref.getPrefData(context, "authorization");
        Map<String, String> params = new HashMap<>();
        params.put("country", countryCode);
        params.put("phone", phone);
        params.put("password", password);

        PDGRequest request = new PDGRequest("post", MAIN_URL + "/api/login/phone", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                PDGJsonParser parser = new PDGJsonParser(context);
                if (parser.parseUserToken(data)) {
                    PDGCore.instance().User().getData("PRPT", listener);
                } else {
                    listener.onRequestFailed(parser.getErrorCode(), parser.getMessage());
                }
            }
        });
        request.setHeader(basic);
        request.execute();
    }
}
