/*
 * Static bridge that Unity game code calls to reach the DawnBreak SDK and Google Play Games,
 * always passing UnityPlayer.currentActivity. Login must run first, because it stores the
 * SDKCallback that most methods log to and that the SDK listeners forward results to. Outcomes
 * arrive through that callback, while the returned strings are fixed markers.
 */
package com.fenvinix.db.southasiaunity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.alvovan.sdk.ui.DawnBreak;
import com.alvovan.sdk.util.PDGListener;
import com.unity3d.player.UnityPlayer;

public class SDKManager {
    /**
     * Written only by Login, which resets it to "NoResult" just before returning it.
     */
    static String[] theResult = new String[1];
    /**
     * Stays null until Login assigns it, so a method that logs before then throws
     * NullPointerException.
     */
    public static SDKCallback m_SDKCallback = null;
    /**
     * productName is passed before productCode to purchaseItem, the reverse of this method's
     * parameter order. The returned "purchase" is constant; the real outcome comes via
     * onPurchaseSuccess or onPurchaseFailed.
     */
    public static String PurchaseItem(String productCode,String productName,String productAttr)
    {
        DawnBreak.purchaseItem(UnityPlayer.currentActivity,productName,productCode,productAttr, new PDGListener.PurchaseCallback() {
            @Override
            public void onPurchaseFailed(String error, String message) {
                m_SDKCallback.onPurchaseFailed(error,message);

            }

            @Override
            public void onPurchaseSuccess(String response) {
                m_SDKCallback.onPurchaseSuccess(response);
            }
        });
        // Logged right after purchaseItem returns, not after the purchase outcome is known.
        m_SDKCallback.onLog("SDK Wrapper PurchaseItem");
        return "purchase";
    }

    /**
     * Acts only when a Google account is signed in; every failure path is reported through onLog
     * rather than thrown back to Unity.
     */
    public static void AchievementUnLock(String achievementId)
    {
        try{
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
            if (null == signInAccount) {
                m_SDKCallback.onLog("AchievementUnLock NoAccount :"+achievementId);
            } else {
                AchievementsClient client = Games.getAchievementsClient(UnityPlayer.currentActivity,signInAccount);
                if (null == client){
                    m_SDKCallback.onLog("AchievementUnLock NoAchievementsClient :"+achievementId);
                } else {
                    // Unlock and reveal are both applied to the same id, and any exception from
                    // them is caught below and logged with its message.
                    client.unlock(achievementId);
                    client.reveal(achievementId);
                    m_SDKCallback.onLog("UnLock Achievement:"+achievementId);
                }
            }
        } catch (Exception e) {
            m_SDKCallback.onLog("AchievementUnLock fail :"+e.getMessage());
        }
    }

    public static void TrackTutorialComplete()
    {
        DawnBreak.trackTutorialComplete(UnityPlayer.currentActivity);
        m_SDKCallback.onLog("TrackTutorialComplete");

    }

    public static void TrackLevelAchieved(String level)
    {
        DawnBreak.trackLevelAchieved(UnityPlayer.currentActivity,level);
        m_SDKCallback.onLog("TrackLevelAchieved");
    }
    public static void TrackCreateCharacter()
    {
        DawnBreak.trackCreateCharacter(UnityPlayer.currentActivity);

    }
    public static void TrackLogin()
    {
        DawnBreak.trackLogin(UnityPlayer.currentActivity);
    }

    public static void OpenBindPage()
    {
        // User data is refreshed first so that the guest check inside onRequestSuccess sees
        // current state. The bind page opens only for guests, and nothing opens when the refresh
        // fails.
        DawnBreak.refreshUserData(UnityPlayer.currentActivity, new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestSuccess() {
                if (IsGuestPlayer()){
                    DawnBreak.openBindPage(UnityPlayer.currentActivity);
                }
            }

            @Override
            public void onRequestFailed(String error, String message) {

            }
        });
        m_SDKCallback.onLog("OpenBindPage");
    }
    public static void OpenSDKPage()
    {
        DawnBreak.openSdkPage(UnityPlayer.currentActivity);
    }
    public static void FacebookShare(String shareTo)
    {
        m_SDKCallback.onLog("FacebookShare:"+shareTo);
        // onFacebookResult receives the error string on failure and null on success, so null means
        // the share went through.
        DawnBreak.shareFacebook(UnityPlayer.currentActivity,shareTo, new PDGListener.ShareListener() {
            @Override
            public void onShareFailed(String error) {
                m_SDKCallback.onLog("FacebookShare Fail:"+error);
                m_SDKCallback.onFacebookResult(error);
            }

            @Override
            public void onShareSuccess() {
                m_SDKCallback.onLog("FacebookShare Success");
                m_SDKCallback.onFacebookResult(null);
            }
        });
        // Logged as soon as shareFacebook returns, which can come before either listener method
        // runs.
        m_SDKCallback.onLog("FacebookShare  Finish");
    }

    public static boolean IsGuestPlayer()
    {
        return DawnBreak.playerIsGuest();
    }

    /**
     * Always returns "NoResult", since nothing else writes theResult; the login outcome reaches
     * the caller only through onLoginSuccess or onLoginCancel.
     */
    public static String Login(String games,SDKCallback callback)
    {
        // Stored before startSdk so the listener's forwarded calls reach this callback.
        m_SDKCallback = callback;
        theResult[0]="NoResult";
        DawnBreak.startSdk(UnityPlayer.currentActivity, new PDGListener.SDKListener() {
            @Override
            public void onLoginCancelled() {
                m_SDKCallback.onLoginCancel();
            }

            @Override
            public void onLoginSuccess(String token, String userId,String userName) {
                m_SDKCallback.onLoginSuccess(token,userId,userName);
            }
        });

        return theResult[0];
    }

    public static String Logout() {

        DawnBreak.logout(UnityPlayer.currentActivity);

        return "Logout";
    }
}
