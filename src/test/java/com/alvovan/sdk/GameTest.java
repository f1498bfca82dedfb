/*
 * Drives the SDK the way the game does, through the static SDKManager and DawnBreak calls, and
 * checks what comes back: the strings gathered in unity, the requests recorded in server.orders,
 * stored preferences, dialogs, toasts and started activities. Purchase tests set IabHelper.store
 * to choose what the store answers, and read its owned map to see which purchases are still
 * unconsumed. Tracking tests turn on Facebook and AppsFlyer debug logging and read event names
 * back from ShadowLog, so ShadowLog.clear() has to run after login and before the calls being
 * checked. The helpers at the end step the purchase and share screens through the activities they
 * start for a result.
 */
package com.alvovan.sdk;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.alvovan.sdk.billing.IabHelper;
import com.alvovan.sdk.billing.Purchase;
import com.alvovan.sdk.billing.SkuDetails;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.DBHandler;
import com.alvovan.sdk.stubs.StubServer;
import com.alvovan.sdk.ui.DawnBindActivity;
import com.alvovan.sdk.ui.DawnBreak;
import com.alvovan.sdk.ui.DawnPurchaseActivity;
import com.alvovan.sdk.ui.DawnShareActivity;
import com.alvovan.sdk.util.PDGListener;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.appsflyer.AppsFlyerLib;
import com.fenvinix.db.southasiaunity.SDKManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the game calls: the Unity bridge, the host API, and the purchase and share screens. */
public class GameTest extends Screens {

    @Test
    public void logoutClearsTheTokenAndTheUser() {
        loggedInWithEmail();
        assertFalse(SDKManager.IsGuestPlayer());

        // Logout answers with the literal string "Logout", and both the token and the user id read
        // back as empty strings afterwards.
        assertEquals("Logout", SDKManager.Logout());
        assertEquals("", pref("user_access_token"));
        assertEquals("", pref("user_id"));
    }

    @Test
    public void aGuestIsAGuestUntilBound() {
        loggedInAsGuest();
        assertTrue(SDKManager.IsGuestPlayer());
        SDKManager.OpenBindPage();
        // The started activity is only peeked while polling, so the assertion below can still take
        // it with getNextStartedActivity.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(DawnBindActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openBindPageDoesNothingForABoundPlayer() {
        loggedInWithEmail();
        SDKManager.OpenBindPage();
        assertTrue(unity.contains("onLog OpenBindPage"));
        // The check for no started activity waits until the latest dialog has closed, so a bind
        // screen started at the end of the refresh would still be caught.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the refresh is done
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aGuestCannotBuy() {
        loggedInAsGuest();
        // PurchaseItem returns "purchase" even for a guest; the refusal arrives through the
        // failure callback and the dialog.
        assertEquals("purchase", SDKManager.PurchaseItem("gems-45", "com.alvovan.dawnbreak_00045", "1"));

        assertEquals("Guest accounts cannot buy items. Bind your account now?", dialog());
        assertTrue(unity.contains("onPurchaseFailed purchase_failed Your account is not bound yet."));
        // The dialog's positive button is the way from the refusal to the bind screen.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DawnBindActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStoreAnswersUnpaid() {
        loggedInWithEmail();
        // Without a PayingStore, a RESULT_OK from the store still ends as "User canceled.", the
        // purchase screen finishes and nothing reaches the server.
        DawnPurchaseActivity purchase = purchase("com.alvovan.dawnbreak_00045");

        assertTrue(purchase.isFinishing());
        assertTrue(unity.contains("onPurchaseFailed purchase User canceled."));
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void aPaidPurchaseIsRecordedConsumedAndReported() {
        StubServer.Account account = loggedInWithEmail();
        IabHelper.store = new PayingStore();
        List<StubServer.Account> known = new ArrayList<>(server.accounts);
        // With the accounts removed the server cannot match the player, so recording the purchase
        // fails while the bought item stays in the store's owned map, as checked below.
        server.accounts.clear();
        purchase("com.alvovan.dawnbreak_00045");

        assertEquals("Your purchase could not be recorded.", dialog());
        assertEquals(1, IabHelper.store.owned.size());
        // The accounts go back before the dialog's positive button is tapped, so the retry that
        // button starts can succeed.
        server.accounts.addAll(known);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> unity.stream().anyMatch(call -> call.startsWith("onPurchaseSuccess")));

        assertEquals("onPurchaseSuccess {\"status\":1}", unity.get(unity.size() - 1));
        // Three requests in order: the failed request, its retry, then the purchase report, so
        // index 2 of server.orders holds the report's fields.
        assertEquals(Arrays.asList("/api/iap/request", "/api/iap/request", "/api/iap/purchase"), paths());
        assertEquals(String.valueOf(account.id), server.orders.get(2).get("account"));
        assertEquals("com.alvovan.dawnbreak_00045", server.orders.get(2).get("item"));
        assertEquals("gems-45", server.orders.get(2).get("extension"));
        // After the report, the store purchase is consumed and the local purchases table is left
        // empty.
        assertTrue(IabHelper.store.owned.isEmpty());
        DBHandler db = new DBHandler(game);
        assertTrue(DBContract.TABLE_PURCHASES.getData(db.getReadableDatabase()).isEmpty());
        db.close();
    }

    @Test
    public void aPurchaseStillOwnedIsReportedAndConsumed() {
        loggedInWithEmail();
        // A purchase already owned before any buy, as one left unconsumed by an earlier session
        // would be.
        IabHelper.store.owned.put("com.alvovan.dawnbreak_00240", new Purchase("com.alvovan.dawnbreak_00240", "{}", "sig"));

        DawnBreak.queryInAppItem();
        // queryInAppItem reports it on its own: one request plus one purchase report, and then the
        // item is consumed.
        waitFor(() -> server.orders.size() == 2);

        assertEquals(Arrays.asList("/api/iap/request", "/api/iap/purchase"), paths());
        assertTrue(IabHelper.store.owned.isEmpty());
    }

    @Test
    public void thePurchaseScreenWithoutDataFails() {
        List<String> failures = new ArrayList<>();
        PDGCore.instance().setPurchaseCallback(new PDGListener.PurchaseCallback() {
            public void onPurchaseFailed(String error, String message) { failures.add(error + " " + message); }
            public void onPurchaseSuccess(String tag) { }
        });
        // The purchase screen is started with no extras, so it fails at once with sku_missing,
        // shows the same message in a toast and finishes.
        Activity screen = Robolectric.buildActivity(DawnPurchaseActivity.class).setup().get();

        assertEquals("purchase data missing.", ShadowToast.getTextOfLatestToast());
        assertEquals("[sku_missing purchase data missing.]", failures.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void achievementsNeedAGoogleAccount() throws Exception {
        loggedInWithEmail();
        // Clearing zzp.zzd(game) leaves no signed-in Google account, so the unlock is only logged
        // with NoAccount and the achievement id.
        zzp.zzd(game).clear();
        SDKManager.AchievementUnLock("first-win");
        assertTrue(unity.contains("onLog AchievementUnLock NoAccount :first-win"));

        GoogleSignInAccount account = googleSignedIn("google-token-3").getParcelableExtra("googleSignInAccount");
        zzp.zzd(game).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account); // as Google's sign-in screen does
        SDKManager.AchievementUnLock("first-win");

        assertTrue(unity.toString(), unity.contains("onLog UnLock Achievement:first-win"));
        // One unlock call both unlocks and reveals the achievement on the Games client for that
        // account.
        assertTrue(Games.getAchievementsClient(game, account).unlocked.contains("first-win"));
        assertTrue(Games.getAchievementsClient(game, account).revealed.contains("first-win"));
    }

    @Test
    public void trackingReachesAppsFlyerAndFacebook() {
        loggedInWithEmail();
        // Debug logging puts each app event into ShadowLog, which is cleared so only the calls
        // below are read back.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);
        ShadowLog.clear();

        SDKManager.TrackTutorialComplete();
        SDKManager.TrackLevelAchieved("10");
        SDKManager.TrackCreateCharacter();
        SDKManager.TrackLogin();
        // trackLevelUp logs the plain level event, without the level number in the event name.
        DawnBreak.trackLevelUp(game, "12");

        List<String> facebook = Arrays.asList("fb_mobile_tutorial_completion", "fb_level_achieved_10",
                "Create_Character", "Login_Event", "fb_mobile_level_achieved");
        List<String> appsflyer = Arrays.asList("af_tutorial_completion", "af_level_achieved_10",
                "af_create_character", "af_login", "af_level_achieved");
        // AppsFlyer events are waited for and only checked as a set, while the Facebook names must
        // match exactly and in call order.
        waitFor(() -> events().containsAll(appsflyer));
        assertEquals(facebook, facebookEvents());
        assertTrue(unity.contains("onLog TrackLevelAchieved"));
    }

    @Test
    public void onlyMilestoneLevelsAreTracked() {
        loggedInWithEmail();
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ShadowLog.clear();

        // Levels 3, 7 and the zero-padded "05" are expected to log nothing, so the level string is
        // matched as written rather than as a number.
        for (String level : new String[]{"1", "3", "5", "7", "15", "20", "05"}) {
            SDKManager.TrackLevelAchieved(level);
        }

        // Level 1 logs its own event followed by the tutorial completion; 5, 15 and 20 log one
        // event each.
        assertEquals(Arrays.asList("fb_level_achieved_1", "fb_mobile_tutorial_completion", "fb_level_achieved_5",
                "fb_level_achieved_15", "fb_level_achieved_20"), facebookEvents());
    }

    @Test
    public void shareAnImage() {
        loggedInWithEmail();
        // A canceled share sends "Share cancelled." to the game, while RESULT_OK with no data
        // Intent sends the text "null"; the share screen finishes in both cases.
        assertTrue(shared(Activity.RESULT_CANCELED).isFinishing());
        assertEquals("onFacebookResult Share cancelled.", unity.get(unity.size() - 1));

        assertTrue(shared(Activity.RESULT_OK).isFinishing());
        assertEquals("onFacebookResult null", unity.get(unity.size() - 1));
    }

    @Test
    public void shareFailsWithoutAnImage() {
        PDGCore.instance().setShareListener(new PDGListener.ShareListener() {
            public void onShareFailed(String error) { unity.add("onShareFailed " + error); }
            public void onShareSuccess() { unity.add("onShareSuccess"); }
        });
        Activity empty = Robolectric.buildActivity(DawnShareActivity.class).setup().get();

        // With no image link the share screen reports the failure to the listener, toasts "Share
        // failed" and finishes.
        assertEquals("[onShareFailed URL link missing.]", unity.toString());
        assertEquals("Share failed", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void countriesComeFromTheCountriesApi() {
        PDGCore.instance().initialize(game);
        // A one-element array so the anonymous listener can set the flag that waitFor polls.
        boolean[] done = {false};
        PDGCore.instance().Country().getCountries(new PDGListener.CoreRequestListener() {
            public void onRequestFailed(String error, String message) { }
            public void onRequestSuccess() { done[0] = true; }
        });
        waitFor(() -> done[0]);
        // The API gives 26 countries; a name outside the list yields null from findData.
        assertEquals(26, PDGCore.instance().Country().getData().size());
        assertEquals("+62", PDGCore.instance().Country().getCallingCode("Indonesia"));
        assertNull(PDGCore.instance().Country().findData("Atlantis"));
    }

    /** The game shares an image, and Facebook's share dialog answers with resultCode. */
    private DawnShareActivity shared(int resultCode) {
        // The placeholder image's path is made absolute before it becomes a file URI, so it does
        // not depend on the working directory.
        SDKManager.FacebookShare(Uri.fromFile(new File("stubs/server/placeholder.png").getAbsoluteFile()).toString());
        DawnShareActivity share = next(game);
        org.robolectric.shadows.ShadowActivity.IntentForResult dialog = shadowOf(share).getNextStartedActivityForResult();
        // The result is delivered to the activity the share screen started for a result, as the
        // Facebook dialog would return it.
        shadowOf(share).receiveResult(dialog.intent, resultCode, null);
        return share;
    }

    /** The game's purchase as far as the store's answer: the purchase screen and the store's result. */
    private DawnPurchaseActivity purchase(String sku) {
        // Unity passes the game's product code first and the store's product (sku) second.
        SDKManager.PurchaseItem("gems-45", sku, "1");
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        DawnPurchaseActivity screen = next(game);
        org.robolectric.shadows.ShadowActivity.IntentForResult store = shadowOf(screen).getNextStartedActivityForResult();
        // The store is started with DawnBreak.getPurchaseCode() as its request code; any other
        // code fails the test here.
        assertEquals(DawnBreak.getPurchaseCode(), store.requestCode);
        // RESULT_OK with a null data Intent; whether the purchase then succeeds depends only on
        // which IabHelper.store is set, as the unpaid and paid tests show.
        shadowOf(screen).receiveResult(store.intent, Activity.RESULT_OK, null);
        idle();
        return screen;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Request paths in the order the server recorded them.
        for (java.util.Map<String, String> order : server.orders) paths.add(order.get("path"));
        return paths;
    }

    /** Event names the Facebook SDK created, in order. */
    private static List<String> facebookEvents() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // The dot-all pattern swaps the whole log message for the value of its "_eventName"
            // field; a message without that field stays as it is.
            names.add(log.msg.replaceFirst("(?s).*\"_eventName\":\"([^\"]+)\".*", "$1"));
        }
        return names;
    }

    /** Event names the AppsFlyer SDK sent. */
    private static List<String> events() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AppsFlyer_4.8.13")) {
            // 31 is the length of the "******* sendTrackingWithEvent: " prefix, so the rest of the
            // message is the event name.
            if (log.msg.startsWith("******* sendTrackingWithEvent: ")) names.add(log.msg.substring(31));
        }
        return names;
    }

    /** A store that sells: the test's stand-in for a player who pays. */
    static class PayingStore extends IabHelper.Store {
        @Override
        public Purchase buy(String sku) {
            // The purchase JSON carries the bought sku as productId and a fixed purchase token,
            // with a fixed signature.
            return new Purchase(sku, "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-1\"}", "signature-1");
        }

        @Override
        public SkuDetails details(String sku) {
            // Fixed details for whichever sku is asked for.
            return new SkuDetails(sku, "inapp", "Rp 15.000", 15000000000L, "IDR");
        }
    }
}
