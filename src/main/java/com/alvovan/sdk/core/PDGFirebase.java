/*
 * Logs Firebase Analytics events for account and game milestones. Each method builds a Bundle,
 * usually carrying the account id, and logs it under a fixed event name through the
 * FirebaseAnalytics instance fetched in the constructor. trackLevelAchieved alone builds its event
 * name, through PDGTracking.eventLevel with the "go" tag.
 */
package com.alvovan.sdk.core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PDGFirebase {

    FirebaseAnalytics firebaseAnalytics;

    /**
     * Tag passed to PDGTracking.eventLevel when level event names are built.
     */
    String host = "go";

    public PDGFirebase(Context context) {

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

    }

    public void trackCreateCharacter(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("event_create_character", params);
    }

    public void trackLevelAchieved(String userID, String level) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent(PDGTracking.eventLevel(host, level), params);
    }

    /**
     * level_up is one of Firebase's recommended event names, and the level goes in as a parameter
     * rather than into the name.
     */
    public void trackLevelUp(String userID, String level) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        params.putString("level", level);
        firebaseAnalytics.logEvent("level_up", params);
    }

    /**
     * Uses Firebase's recommended login event, with the platform under the method parameter.
     */
    public void trackLogin(String platform, String userID) {
        Bundle params = new Bundle();
        params.putString("method", platform);
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("login", params);
    }

    public void trackLoginFacebook(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("login_facebook", params);
    }

    public void trackLoginGoogle(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("login_google", params);
    }

    public void trackLoginGuest(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("login_guest", params);
    }

    public void trackLoginProdigyEmail(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("login_prodigy_email", params);
    }

    public void trackLoginProdigyPhone(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("login_prodigy_phone", params);
    }

    /**
     * sign_up carries only the platform as its method; no account id is attached.
     */
    public void trackRegister(String platform) {
        Bundle params = new Bundle();
        params.putString("method", platform);
        firebaseAnalytics.logEvent("sign_up", params);
    }

    public void trackTutorialComplete(String userID) {
        Bundle params = new Bundle();
        params.putString("accountId", userID);
        firebaseAnalytics.logEvent("tutorial_complete", params);
    }

}
