/*
 * Parses server JSON replies and stores their fields in PDGDataPref preferences, or in the
 * DBHandler database for countries and the guest record. Each boolean parse method returns true on
 * success. On a JSONException it sets errorCode to "json", sets a fixed message and returns false.
 * parseCountryData and parseError return nothing, so callers read the getters instead. The error
 * fields live on the instance and are never reset between calls.
 */
package com.alvovan.sdk.util;

import android.content.Context;

import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.DBHandler;
import com.alvovan.sdk.data.PDGDataPref;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDGJsonParser {
    private Context context;

    /**
     * Becomes "json" after any caught parse failure; otherwise it stays empty.
     */
    private String errorCode = "";
    private String message = "";
    private String errors = "";

    public PDGJsonParser(Context context) {
        this.context = context;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Each element needs name, alpha2Code and callingCodes. The calling codes are stored as JSON
     * array text such as ["44"], and a bad element ends the loop with earlier rows kept.
     */
    public void parseCountryData(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            int length = jsonArray.length();

            DBHandler db = new DBHandler(context);

            for (int i=0; i<length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                String name = object.getString("name");
                String alpha2Code = object.getString("alpha2Code");
                String callingCodes = new JSONArray(object.getString("callingCodes")).toString();

                DBContract.TABLE_COUNTRIES.insertData(db.getWritableDatabase(), name, alpha2Code, callingCodes);

                db.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errorCode = "json";
            message = "Failed to get country data.";
        }
    }

    /**
     * Values are written one at a time, so a reply missing expires_in still leaves the new token
     * stored. The header is rebuilt from the stored token, e.g. "Bearer abc"; times are Unix
     * seconds.
     */
    public boolean parseCredentialToken(String data) {
        boolean valid;

        try {
            JSONObject object = new JSONObject(data);

            PDGDataPref.setPreferences(context, "credentials_token", object.getString("access_token"));
            PDGDataPref.setPreferences(context, "credentials_expires", object.getString("expires_in"));

            long timestamp = System.currentTimeMillis()/1000;

            PDGDataPref.setPreferences(context, "credentials_accepted", String.valueOf(timestamp));
            PDGDataPref.setPreferences(context, "authorization", "Bearer " + PDGDataPref.getPrefData(context, "credentials_token"));

            valid = true;
        }
        catch (JSONException e) {
            e.printStackTrace();

            valid = false;
            errorCode = "json";
            message = "Failed to get data.";
        }

        return valid;
    }

    /**
     * Keeps the top-level message and, from errors, only the first key's value: its first element
     * if it is an array, otherwise its text, with square brackets removed. For
     * {"errors":{"phone":["Taken"]}}, errors becomes "Taken". Invalid JSON sets the parse-failure
     * message.
     */
    public void parseError(String data) {
        PDGLog.message("parse error: " + data);

        try {
            JSONObject object = new JSONObject(data);

            if (object.has("message")) {
                message = object.getString("message");
            }

            if (object.has("errors")) {
                JSONObject errors = new JSONObject(object.getString("errors"));
                Iterator<String> iterator = errors.keys();

                if (iterator.hasNext()) {
                    String key = iterator.next();

                    if (errors.get(key) instanceof JSONArray) {
                        this.errors = new JSONArray(errors.getString(key)).get(0).toString();
                    }
                    else {
                        this.errors = errors.getString(key);
                    }

                    this.errors = this.errors.replace("[", "").replace("]", "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errorCode = "json";
            message = "Failed to parse error data.";
        }
    }

    public boolean parseGuestToken(String data) {
        boolean valid;

        try {
            JSONObject object = new JSONObject(data);

            // Both fields are read before the database is opened, so a missing one leaves it closed.
            String uuid = object.getString("uuid"), id = object.getString("id");

            DBHandler db = new DBHandler(context);

            DBContract.TABLE_GUEST.insertData(db.getWritableDatabase(), uuid, id);

            db.close();

            valid = true;
        } catch (JSONException e) {
            e.printStackTrace();

            valid = false;

            errorCode = "json";
            message = "Failed to get guest data.";
        }

        return valid;
    }

    /**
     * Old user data is cleared first. Each key is then stored with a user_ prefix, null values as
     * null and providers as array text.
     */
    public boolean parseUserData(String data) {
        boolean valid;

        try {
            PDGDataPref.clearUserData(context);

            JSONObject object = new JSONObject(data);
            Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                if (key.equals("providers")) {
                    JSONArray providers = new JSONArray(object.getString(key));

                    PDGDataPref.setPreferences(context, "user_providers", providers.toString());
                }
                else if (object.isNull(key)) {
                    PDGDataPref.setPreferences(context, "user_" + key, null);
                }
                else {
                    PDGDataPref.setPreferences(context, "user_" + key, object.getString(key));
                }
            }

            JSONArray providers;
            JSONObject providerObj;
            String provider;

            // Providers are read back from preferences. Each entry must carry provider, email and
            // auth_id, giving keys such as user_google_email.
            providers = new JSONArray(PDGDataPref.getPrefData(context, "user_providers"));

            if (providers.length() > 0) {
                for (int i = 0; i < providers.length(); i++) {
                    providerObj = new JSONObject(providers.get(i).toString());

                    provider = providerObj.getString("provider");

                    PDGDataPref.setPreferences(context, "user_" + provider + "_email", providerObj.getString("email"));
                    PDGDataPref.setPreferences(context, "user_" + provider + "_auth_id", providerObj.getString("auth_id"));
                }
            }

            // An empty email falls back to the first provider's: "email":"" with a first provider
            // email of x stores x.
            if (PDGDataPref.getPrefData(context, "user_email").equals("")) {
                if (providers.length() > 0) {
                    providerObj = new JSONObject(providers.get(0).toString());

                    PDGDataPref.setPreferences(context, "user_email", providerObj.getString("email"));
                }
            }

            valid = true;
        }
        catch (JSONException e) {
            e.printStackTrace();

            valid = false;
            errorCode = "json";
            message = "Failed to get user data.";
        }

        return valid;
    }

    public boolean parseUserToken(String data) {
        boolean valid;

        try {
            JSONObject object = new JSONObject(data);

            PDGDataPref.setPreferences(context, "user_access_token", object.getString("access_token"));
            PDGDataPref.setPreferences(context, "user_refresh_token", object.getString("refresh_token"));
            PDGDataPref.setPreferences(context, "user_token_expires", object.getString("expires_in"));

            long timestamp = System.currentTimeMillis()/1000;

            PDGDataPref.setPreferences(context, "user_token_accepted", String.valueOf(timestamp));
            PDGDataPref.setPreferences(context, "user_last_login_token", object.getString("access_token"));

            valid = true;
        }
        catch (JSONException e) {
            e.printStackTrace();

            valid = false;
            errorCode = "json";
            message = "Failed to get user data.";
        }

        return valid;
    }

    /**
     * Each top-level key is stored with a verify_ prefix, and verify_accepted records the current
     * Unix second.
     */
    public boolean parseVerificationData(String data) {
        boolean valid;

        try {
            JSONObject object = new JSONObject(data);
            Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                PDGDataPref.setPreferences(context, "verify_" + key, object.getString(key));
            }

            long timestamp = System.currentTimeMillis()/1000;
            PDGDataPref.setPreferences(context, "verify_accepted", String.valueOf(timestamp));

            valid = true;
        }
        catch (JSONException e) {
            e.printStackTrace();

            valid = false;
            errorCode = "json";
            message = "Failed to get verification data.";
        }

        return valid;
    }

    public boolean parseVerifyData(String data) {
        boolean valid;

        try {
            JSONObject object = new JSONObject(data);

            // register_to is the destination the phone verify screen masks and shows.
            PDGDataPref.setPreferences(context, "register_to", object.getString("to"));
            PDGDataPref.setPreferences(context, "verify_token", object.getString("token"));

            long timestamp = System.currentTimeMillis()/1000;

            // Turns the relative lifetime into an absolute expiry: at second 1000000 with
            // expired_in "300" it stores 1000300.
            timestamp += Long.parseLong(object.getString("expired_in"));

            PDGDataPref.setPreferences(context, "verify_expired_in", String.valueOf(timestamp));

            valid = true;
        } catch (JSONException e) {
            e.printStackTrace();

            valid = false;
            errorCode = "json";
            message = "Failed to process registration data.";
        }

        return valid;
    }
}
