/*
 * Sends analytics events to the trackers returned by PDGCore.instance(): Appsflyer(), Facebook()
 * and Firebase(). Each public tracking method forwards its arguments unchanged to those trackers
 * in that fixed order. trackEventPurchase is the exception and calls only Appsflyer() and
 * Facebook(). trackLoginMethod maps a short login code to one of five private helpers, and
 * eventLevel only builds an event-name string from a host prefix and a level. The class holds no
 * state and every method is static.
 */
package com.alvovan.sdk.core;

public class PDGTracking {

    /**
     * Only levels "1", "5", "10", "15" and "20" get their own event name. Any other value falls
     * back to level 1, e.g. ("fb", "7") gives "fb_level_achieved_1". A null level throws
     * NullPointerException in the String switch.
     */
    public static String eventLevel(String host, String level) {
        // The default branch covers every non-null level, so this empty value is always replaced
        // before the return.
        String event = "";
        // Matching uses String.equals, so "05" or " 5" fall to the default and become level 1
        // rather than level 5.
        switch (level) {
            case "1":
                event = host + "_level_achieved_1";
                break;
            case "5":
                event = host + "_level_achieved_5";
                break;
            case "10":
                event = host + "_level_achieved_10";
                break;
            case "15":
                event = host + "_level_achieved_15";
                break;
            case "20":
                event = host + "_level_achieved_20";
                break;
            default:
                event = host + "_level_achieved_1";
                break;
        }

        return event;
    }

    public static void trackCreateCharacter(String accountId) {
        // The calls run in order, so if one throws, the trackers after it receive nothing.
        PDGCore.instance().Appsflyer().trackCreateCharacter(accountId);
        PDGCore.instance().Facebook().trackCreateCharacter(accountId);
        PDGCore.instance().Firebase().trackCreateCharacter(accountId);
    }

    /**
     * Only two trackers receive purchases; Firebase() is not called here.
     */
    public static void trackEventPurchase(long price, String contentType, String contentId, String productId, String currency, String accountId) {
        PDGCore.instance().Appsflyer().trackEventPurchase(price, contentType, contentId, productId, currency, accountId);
        PDGCore.instance().Facebook().trackEventPurchase(price, contentType, contentId, productId, currency, accountId);
    }

    public static void trackLevelAchieved(String accountId, String level) {
        // level is passed through as given; it is not mapped through eventLevel.
        PDGCore.instance().Appsflyer().trackLevelAchieved(accountId, level);
        PDGCore.instance().Facebook().trackLevelAchieved(accountId, level);
        PDGCore.instance().Firebase().trackLevelAchieved(accountId, level);
    }

    public static void trackLevelUp(String accountId, String level) {
        PDGCore.instance().Appsflyer().trackLevelUp(accountId, level);
        PDGCore.instance().Facebook().trackLevelUp(accountId, level);
        PDGCore.instance().Firebase().trackLevelUp(accountId, level);
    }

    public static void trackLogin(String method, String accountId) {
        // Appsflyer() and Facebook() use trackEventLogin while Firebase() uses trackLogin, all
        // with the same (method, accountId) order.
        PDGCore.instance().Appsflyer().trackEventLogin(method, accountId);
        PDGCore.instance().Facebook().trackEventLogin(method, accountId);
        PDGCore.instance().Firebase().trackLogin(method, accountId);
    }

    /**
     * Arguments are (method, accountId), as for trackLogin. Codes match those used by PDGLogin; an
     * unknown code sends nothing, and null throws NullPointerException.
     */
    public static void trackLoginMethod(String method, String accountId) {
        // Codes are case-sensitive, so "gst" matches no case.
        switch (method) {
            case "FB":
                trackLoginFacebook(accountId);
                break;
            case "G":
                trackLoginGoogle(accountId);
                break;
            case "GST":
                trackLoginGuest(accountId);
                break;
            case "PRE":
                trackLoginProdigyEmail(accountId);
                break;
            case "PRPT":
                trackLoginProdigyPhone(accountId);
                break;
        }
    }

    /**
     * Each login helper makes the same three calls, in the same order as the public methods,
     * passing only accountId.
     */
    private static void trackLoginFacebook(String accountId) {
        PDGCore.instance().Appsflyer().trackLoginFacebook(accountId);
        PDGCore.instance().Facebook().trackLoginFacebook(accountId);
        PDGCore.instance().Firebase().trackLoginFacebook(accountId);
    }

    private static void trackLoginGoogle(String accountId) {
        PDGCore.instance().Appsflyer().trackLoginGoogle(accountId);
        PDGCore.instance().Facebook().trackLoginGoogle(accountId);
        PDGCore.instance().Firebase().trackLoginGoogle(accountId);
    }

    private static void trackLoginGuest(String accountId) {
        PDGCore.instance().Appsflyer().trackLoginGuest(accountId);
        PDGCore.instance().Facebook().trackLoginGuest(accountId);
        PDGCore.instance().Firebase().trackLoginGuest(accountId);
    }

    private static void trackLoginProdigyEmail(String accountId) {
        PDGCore.instance().Appsflyer().trackLoginProdigyEmail(accountId);
        PDGCore.instance().Facebook().trackLoginProdigyEmail(accountId);
        PDGCore.instance().Firebase().trackLoginProdigyEmail(accountId);
    }

    private static void trackLoginProdigyPhone(String accountId) {
        PDGCore.instance().Appsflyer().trackLoginProdigyPhone(accountId);
        PDGCore.instance().Facebook().trackLoginProdigyPhone(accountId);
        PDGCore.instance().Firebase().trackLoginProdigyPhone(accountId);
    }

    /**
     * Only the method is sent; registration events carry no account id.
     */
    public static void trackRegister(String method) {
        PDGCore.instance().Appsflyer().trackEventRegister(method);
        PDGCore.instance().Facebook().trackEventRegister(method);
        PDGCore.instance().Firebase().trackRegister(method);
    }

    public static void trackTutorialComplete(String accountId) {
        PDGCore.instance().Appsflyer().trackTutorialComplete(accountId);
        PDGCore.instance().Facebook().trackTutorialComplete(accountId);
        PDGCore.instance().Firebase().trackTutorialComplete(accountId);
    }
}
