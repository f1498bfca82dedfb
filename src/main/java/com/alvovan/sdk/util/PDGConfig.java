/*
 * Holds the SDK's log tag, service base URLs, token endpoint path and client constants as statics.
 * setMode switches both base URLs together; until it is called, the initial URLs apply.
 */
package com.alvovan.sdk.util;

public class PDGConfig {
    public static final String LOG = "Acme SDK";
    protected static String MAIN_URL = "https://app-main.example";
    protected static String BILLING_URL = "https://billing-one.example/api/iap";

    public static String dbPath = "";

    public static String ENDPOINT_GET_TOKEN = "/oauth/token";

    protected static final String billingSecret = "/saRc0TpH9OyhEozU9hOzDyRXM8nKDcgj5NAl9kIMRwdAhH57YWfURF8copQrx3uTTgIrYXKCIQ/6GtjtigOt8uie4G6QOPnBtCVf92/f7IuDFPY3/eKedagc98C2FHyODKxXOq5dIaHzJXtU3d0hlNyeAj0hXvOOUEEtGnguZvDePPS3jYuY6xdbYGQLQG";
    protected static final String clientId = "1";
    protected static final String apki = "ZEJxQzl4RmVCTXk5WTExWFRWcEZnT3RYcjZBSkJqQ1ZFWUlDMTgxbQ==";

    /**
     * "development" selects the development pair; every other value selects the live pair.
     */
    public static void setMode(String mode) {
        if (mode.equals("development")) {
            MAIN_URL = "http://dev-main.example";
            BILLING_URL = "http://dev-billing.example/api/iap";
        }
        else {
            MAIN_URL = "https://live-auth.example";
            BILLING_URL = "https://live-billing.example/api/iap";
        }
    }
}
