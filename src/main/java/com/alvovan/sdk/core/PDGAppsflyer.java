/*
 * Wraps the AppsFlyer SDK so the game can report installs and in-game events. The constructor
 * stores the context and immediately runs startTracking, which initialises the shared AppsFlyerLib
 * singleton with the key and a conversion listener and then starts tracking on the Activity's
 * Application. So any instance has run startTracking before its track methods can be called. Each
 * track method builds a fresh HashMap of event values and sends it, under a fixed or computed
 * event name, through that same singleton with the stored context.
 */
package com.alvovan.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class PDGAppsflyer {
    Context context;
    /**
     * Passed to PDGTracking.eventLevel to build per-level event names in trackLevelAchieved.
     */
    String host = "af";
    String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * The context must be an Activity, because startTracking casts it to reach the Application;
     * tracking starts as part of construction.
     */
    public PDGAppsflyer(Context ctx) {
        this.context = ctx;
        this.startTracking();
    }

    public void startTracking() {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String errorMessage) {

            }
        };

        // A non-Activity context, such as an Application context, makes this cast throw
        // ClassCastException and aborts construction.
        Activity activity = (Activity) context;
        AppsFlyerLib.getInstance().init(DEV_KEY, conversionListener, context);
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }


    /**
     * The sign-up method string is sent under the "method" key of the af_complete_registration
     * event.
     */
    public void trackEventRegister(String method){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("method", method);
        AppsFlyerLib.getInstance().trackEvent(context, "af_complete_registration", eventValue);
    }

    public void trackCreateCharacter(String id){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", id);
        AppsFlyerLib.getInstance().trackEvent(context, "af_create_character", eventValue);
    }

    /**
     * Sends both the login method and the account id in one af_login event.
     */
    public void trackEventLogin(String method, String id){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("method", method);
        eventValue.put("accountId", id);
        AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValue);
    }


    /**
     * Revenue is autoboxed to a Long in the map, so a value of 499 is sent as Long 499 alongside
     * the currency string. Keys mix af_-prefixed names with product_id and user_account_id.
     */
    public void trackEventPurchase(long revenue, String contentType, String contentId, String productId,
                                   String currency, String user_account_id) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_content_type", contentType);
        eventValue.put("af_content_id", contentId);
        eventValue.put("product_id", productId);
        eventValue.put("af_currency", currency);
        eventValue.put("user_account_id", user_account_id);
        AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
    }

    public void trackTutorialComplete(String accountId){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_tutorial_completion", eventValue);
    }

    /**
     * This and the following login methods share one shape: only accountId is sent, and the event
     * name alone tells the login kind apart.
     */
    public void trackLoginProdigyPhone(String accountId){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_login_prodigy_phone", eventValue);
    }

    public void trackLoginProdigyEmail(String accountId){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_login_prodigy_email", eventValue);
    }

    public void trackLoginGoogle(String accountId){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_login_google", eventValue);
    }

    public void trackLoginFacebook(String accountId){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_login_facebook", eventValue);
    }

    public void trackLoginGuest(String accountId){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_login_guest", eventValue);
    }


    /**
     * The event name is computed from host and level, so each level produces its own event name,
     * while the values carry only accountId.
     */
    public void trackLevelAchieved(String accountId, String level) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        AppsFlyerLib.getInstance().trackEvent(context, PDGTracking.eventLevel(host, level), eventValue);
    }

    /**
     * Unlike trackLevelAchieved, the event name is fixed and the level travels as a value, so all
     * levels share one event name.
     */
    public void trackLevelUp(String accountId, String level) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("accountId", accountId);
        eventValue.put("level", level);
        AppsFlyerLib.getInstance().trackEvent(context, "af_level_achieved", eventValue);
    }

    public void trackShare(String id){

    }


    public void trackTest(){
    }
}
