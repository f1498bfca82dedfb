/*
 * Stores and reads string values in the app's default SharedPreferences under the fixed keys
 * below. Every write goes through setPreferences and every read through getPrefData, which turns a
 * missing key into an empty string. The clear methods write empty strings rather than removing
 * keys, so a cleared value reads the same as one never set. Each clear method touches only its own
 * group of keys and issues one apply per key.
 */
package com.alvovan.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvovan.sdk.util.PDGLog;

/**
 * Helper class to:
 * - Save PDG data
 */
public class PDGDataPref {

    /**
     * These key names are shared by every caller; changing a string value orphans anything already
     * saved under the old name.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_USERNAME = "user_username";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_NAME = "user_name";
    public static final String USER_SURNAME = "user_surname";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_PHOTO = "user_photo";
    public static final String USER_BIRTHDAY = "user_birthday";
    public static final String USER_PHONE_CODE = "user_phone_code";
    public static final String USER_PHONE_NUMBER = "user_phone_number";
    public static final String USER_VERIFIED = "user_verified";
    public static final String USER_UUID = "user_uuid";
    public static final String USER_CREATED_DATE = "user_created_date";
    public static final String USER_CREATED_TIMEZONE = "user_created_timezone";
    public static final String USER_CREATED_TIMEZONE_TYPE = "user_created_timezone_type";
    public static final String USER_UPDATED_DATE = "user_updated_date";
    public static final String USER_ACTIVE_DATE = "user_active_date";
    public static final String USER_UPDATED_TMEZONE = "user_updated_timezone";
    public static final String USER_UPDATED_TIMEZONE_TYPE = "user_updated_timezone_type";
    public static final String USER_ACTIVE_TIMEZONE = "user_active_timezone";
    public static final String USER_ACTIVE_TIMEZONE_TYPE = "user_active_timezone_type";
    public static final String USER_FACEBOOK_EMAIL = "user_facebook_email";
    public static final String USER_FACEBOOK_AUTH_ID = "user_facebook_auth_id";
    public static final String USER_GOOGLE_EMAIL = "user_google_email";
    public static final String USER_GOOGLE_AUTH_ID = "user_google_auth_id";

    public static final String USER_TOKEN_ACCEPTED = "user_token_accepted";
    public static final String USER_TOKEN_EXPIRES = "user_token_expires";

    public static final String USER_LAST_LOGIN_TOKEN = "user_last_login_token";
    public static final String USER_PROVIDERS = "user_providers";
    public static final String USER_ACCESS_TOKEN = "user_access_token";
    public static final String USER_REFRESH_TOKEN = "user_refresh_token";

    public static final String CREDENTIALS_TOKEN = "credentials_token";
    public static final String CREDENTIALS_TOKEN_EXPIRES = "credentials_expires";
    public static final String CREDENTIALS_TOKEN_ACCEPTED = "credentials_accepted";

    public static final String REGISTER_TO = "register_to";
    public static final String VERIFY_TO = "verify_to";
    public static final String VERIFY_TICKET = "verify_verification";
    public static final String VERIFY_COUNTRY = "verify_country";
    public static final String VERIFY_TOKEN = "verify_token";
    public static final String VERIFY_EXPIRES = "verify_expired_in";
    public static final String VERIFY_ACCEPTED = "verify_accepted";

    public static final String AUTHORIZATION = "authorization";

    /**
     * Store data to preferences
     *
     * @param ctx   The context
     * @param key   The key
     * @param value The value
     */
    public static void setPreferences(Context ctx, String key, String value) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // getPrefData call right after sees the new value, but nothing reports a failed write.
        editor.apply();
        // Only the key is logged, never the value.
        PDGLog.message("SAVE_PREF - key: " + key);
    }

    /**
     * Retrieve specific data from preferences
     */
    public static String getPrefData(Context ctx, String key) {
        // Starts as the empty string, so the result is also "" when the read throws.
        String value = "";
        try {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(ctx);
            PDGLog.message("RETRIEVE_PREF - key: " + key);
            // A key never written returns the "" default, so callers cannot tell an absent key
            // from a cleared one.
            value = preferences.getString(key, "");
        } catch (ClassCastException cce) {
            // stored value is not a string; fall back to empty
        }

        return value;
    }

    /**
     * Reset all user data
     */
    public static void clearUserData(Context ctx) {
        // Sets seventeen keys to "": id, username, email, name, surname, gender, photo, birthday,
        // phone code and number, uuid, verified flag, providers, and the Facebook and Google
        // fields. The date, timezone, token, credential and verify keys keep their values.
        setPreferences(ctx, PDGDataPref.USER_ID, "");
        setPreferences(ctx, PDGDataPref.USER_USERNAME, "");
        setPreferences(ctx, PDGDataPref.USER_EMAIL, "");
        setPreferences(ctx, PDGDataPref.USER_NAME, "");
        setPreferences(ctx, PDGDataPref.USER_SURNAME, "");
        setPreferences(ctx, PDGDataPref.USER_GENDER, "");
        setPreferences(ctx, PDGDataPref.USER_PHOTO, "");
        setPreferences(ctx, PDGDataPref.USER_BIRTHDAY, "");
        setPreferences(ctx, PDGDataPref.USER_PHONE_CODE, "");
        setPreferences(ctx, PDGDataPref.USER_PHONE_NUMBER, "");
        setPreferences(ctx, PDGDataPref.USER_UUID, "");
        setPreferences(ctx, PDGDataPref.USER_VERIFIED, "");
        setPreferences(ctx, PDGDataPref.USER_PROVIDERS, "");

        setPreferences(ctx, PDGDataPref.USER_FACEBOOK_EMAIL, "");
        setPreferences(ctx, PDGDataPref.USER_FACEBOOK_AUTH_ID, "");

        setPreferences(ctx, PDGDataPref.USER_GOOGLE_EMAIL, "");
        setPreferences(ctx, PDGDataPref.USER_GOOGLE_AUTH_ID, "");
    }

    /**
     * Reset all token (clear data)
     */
    public static void clearToken(Context ctx) {
        // Clears the access and refresh tokens and the token expiry; USER_TOKEN_ACCEPTED is left
        // as it is.
        setPreferences(ctx, PDGDataPref.USER_ACCESS_TOKEN, "");
        setPreferences(ctx, PDGDataPref.USER_REFRESH_TOKEN, "");
        setPreferences(ctx, PDGDataPref.USER_TOKEN_EXPIRES, "");
    }

    /**
     * Reset Facebook data (clear data)
     */
    public static void clearFacebookData(Context ctx) {
        // clearUserData clears these same two keys, so calling both just writes "" twice.
        setPreferences(ctx, PDGDataPref.USER_FACEBOOK_EMAIL, "");
        setPreferences(ctx, PDGDataPref.USER_FACEBOOK_AUTH_ID, "");
    }

    /**
     * Reset Google data (clear data)
     */
    public static void clearGoogleData(Context ctx) {
        setPreferences(ctx, PDGDataPref.USER_GOOGLE_EMAIL, "");
        setPreferences(ctx, PDGDataPref.USER_GOOGLE_AUTH_ID, "");
    }

    /**
     * Reset verification data
     */
    public static void clearVerifyData(Context ctx) {
        // Only these three keys are cleared; VERIFY_TO, VERIFY_TICKET, VERIFY_COUNTRY and
        // VERIFY_ACCEPTED keep their values.
        setPreferences(ctx, PDGDataPref.REGISTER_TO, "");
        setPreferences(ctx, PDGDataPref.VERIFY_TOKEN, "");
        setPreferences(ctx, PDGDataPref.VERIFY_EXPIRES, "");
    }
}
