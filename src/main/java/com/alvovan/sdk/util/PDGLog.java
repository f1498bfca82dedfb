package com.alvovan.sdk.util;

import android.util.Log;

import java.util.Map;

public class PDGLog {
    /**
     * All SDK messages are logged at info level.
     */
    public static void message(String message) {
        Log.i(PDGConfig.LOG, message);
    }

    /**
     * Called once when each PDGRequest is built.
     */
    public static void request(String method, String url, Map<String, String> params) {
        // Only parameter names are logged; values may hold passwords or tokens
        String log = "Method    : " + method + "\n" +
                "URL       : " + url + "\n" +
                "Parameter : " + params.keySet().toString();

        Log.i(PDGConfig.LOG, log);
    }
}
