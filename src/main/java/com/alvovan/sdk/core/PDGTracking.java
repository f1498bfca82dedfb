package com.alvovan.sdk.core;

/**
 * Static fan-out of analytics events through PDGCore to Appsflyer, Facebook and Firebase.
 */
public class PDGTracking {

    /**
     * Only levels "1", "5", "10", "15" and "20" get their own event name. Any other value falls
     * back to level 1, e.g. ("sea", "7") gives "sea_level_achieved_1". A null level throws
     * NullPointerException in the String switch.
     */
    public static String eventLevel(String region, String level) {
        String event = "";
        switch (level) {
            case "1":
                event = region + "_level_achieved_1";
                break;
            case "5":
                event = region + "_level_achieved_5";
                break;
            case "10":
                event = region + "_level_achieved_10";
                break;
            case "15":
                event = region + "_level_achieved_15";
                break;
            case "20":
                event = region + "_level_achieved_20";
                break;
            default:
                event = region + "_level_achieved_1";
                break;
        }

        return event;
    }

    public static void trackCreateCharacter(String projctId) {
        PDGCore.instance().Appsflyer().trackCreateCharacter(projctId);
        PDGCore.instance().Facebook().trackCreateCharacter(projctId);
        PDGCore.instance().Firebase().trackCreateCharacter(projctId);
    }

    /**
     * Purchases go only to Appsflyer and Facebook, not Firebase.
     */
    public static void trackEventPurchase(long price, String currency, String param1, String param2, String param3, String param4) {
        PDGCore.instance().Appsflyer().trackEventPurchase(price, currency, param1, param2, param3, param4);
        PDGCore.instance().Facebook().trackEventPurchase(price, currency, param1, param2, param3, param4);
    }

    public static void trackLevelAchieved(String region, String level) {
        PDGCore.instance().Appsflyer().trackLevelAchieved(region, level);
        PDGCore.instance().Facebook().trackLevelAchieved(region, level);
        PDGCore.instance().Firebase().trackLevelAchieved(region, level);
    }

    public static void trackLevelUp(String region, String level) {
        PDGCore.instance().Appsflyer().trackLevelUp(region, level);
        PDGCore.instance().Facebook().trackLevelUp(region, level);
        PDGCore.instance().Firebase().trackLevelUp(region, level);
    }

    public static void trackLogin(String region, String method) {
        PDGCore.instance().Appsflyer().trackEventLogin(region, method);
        PDGCore.instance().Facebook().trackEventLogin(region, method);
        PDGCore.instance().Firebase().trackLogin(region, method);
    }

    /**
     * Arguments are (method, region), the reverse of trackLogin. Codes match those used by
     * PDGLogin; an unknown code sends nothing, and null throws NullPointerException.
     */
    public static void trackLoginMethod(String method, String region) {
        switch (method) {
            case "FB":
                trackLoginFacebook(region);
                break;
            case "G":
                trackLoginGoogle(region);
                break;
            case "GST":
                trackLoginGuest(region);
                break;
            case "PRE":
                trackLoginProdigyEmail(region);
                break;
            case "PRPT":
                trackLoginProdigyPhone(region);
                break;
        }
    }

    private static void trackLoginFacebook(String region) {
        PDGCore.instance().Appsflyer().trackLoginFacebook(region);
        PDGCore.instance().Facebook().trackLoginFacebook(region);
        PDGCore.instance().Firebase().trackLoginFacebook(region);
    }

    private static void trackLoginGoogle(String region) {
        PDGCore.instance().Appsflyer().trackLoginGoogle(region);
        PDGCore.instance().Facebook().trackLoginGoogle(region);
        PDGCore.instance().Firebase().trackLoginGoogle(region);
    }

    private static void trackLoginGuest(String region) {
        PDGCore.instance().Appsflyer().trackLoginGuest(region);
        PDGCore.instance().Facebook().trackLoginGuest(region);
        PDGCore.instance().Firebase().trackLoginGuest(region);
    }

    private static void trackLoginProdigyEmail(String region) {
        PDGCore.instance().Appsflyer().trackLoginProdigyEmail(region);
        PDGCore.instance().Facebook().trackLoginProdigyEmail(region);
        PDGCore.instance().Firebase().trackLoginProdigyEmail(region);
    }

    private static void trackLoginProdigyPhone(String region) {
        PDGCore.instance().Appsflyer().trackLoginProdigyPhone(region);
        PDGCore.instance().Facebook().trackLoginProdigyPhone(region);
        PDGCore.instance().Firebase().trackLoginProdigyPhone(region);
    }

    public static void trackRegister(String region) {
        PDGCore.instance().Appsflyer().trackEventRegister(region);
        PDGCore.instance().Facebook().trackEventRegister(region);
        PDGCore.instance().Firebase().trackRegister(region);
    }

    public static void trackTutorialComplete(String region) {
        PDGCore.instance().Appsflyer().trackTutorialComplete(region);
        PDGCore.instance().Facebook().trackTutorialComplete(region);
        PDGCore.instance().Firebase().trackTutorialComplete(region);
    }
}
