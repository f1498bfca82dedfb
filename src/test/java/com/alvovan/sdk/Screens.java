package com.alvovan.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alvovan.sdk.billing.IabHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.stubs.StubServer;
import com.alvovan.sdk.ui.ProdigyMainActivity;
import com.alvovan.sdk.util.PDGConfig;
import com.fenvinix.db.southasiaunity.SDKCallback;
import com.fenvinix.db.southasiaunity.SDKManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every job test needs: the stand-in server, the game playing Unity's part with a recording
 * SDKCallback, and a player's hands (open the next screen, tap, type, answer a dialog).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    protected StubServer server;
    protected Activity game;
    /** Every SDKCallback call, as "name arg arg". */
    protected final List<String> unity = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("pdg.server", server.start());
        // PDGCore is a process-wide singleton: each test starts as a freshly started app would.
        Field core = PDGCore.class.getDeclaredField("core");
        core.setAccessible(true);
        core.set(null, null);
        PDGConfig.dbPath = DBContract.DATABASE_NAME;
        IabHelper.store = new IabHelper.Store();
        // Android grants the normal permission INTERNET at install; Robolectric grants nothing by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** SDKManager.Login as the game calls it, then the login screen as Android 13+ opens it. */
    protected ProdigyMainActivity login() {
        SDKManager.Login("dawnbreak", new SDKCallback() {
            public void onLog(String msg) { unity.add("onLog " + msg); }
            public void onLoginSuccess(String token, String userId, String userName) {
                unity.add("onLoginSuccess " + token + " " + userId + " " + userName);
            }
            public void onLoginCancel() { unity.add("onLoginCancel"); }
            public void onPurchaseSuccess(String response) { unity.add("onPurchaseSuccess " + response); }
            public void onPurchaseFailed(String error, String message) { unity.add("onPurchaseFailed " + error + " " + message); }
            public void onFacebookResult(String error) { unity.add("onFacebookResult " + error); }
        });
        ProdigyMainActivity screen = next(game);
        assertNotNull(shadowOf(screen).getNextStartedActivity()); // the storage permission request
        screen.onRequestPermissionsResult(screen.REQUEST_CODE_EXTERNAL,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> !pref("credentials_token").isEmpty());
        return screen;
    }

    /** A player with a bound email account, logged in through the email screen. */
    protected StubServer.Account loggedInWithEmail() {
        StubServer.Account account = register("player@mail.example", "secret1");
        Activity email = prodigy();
        type(email, R.id.etxt_login_email, account.email);
        type(email, R.id.etxt_login_email_password, "secret1");
        tap(email, "OK");
        waitFor(email::isFinishing);
        return account;
    }

    /** A player who logged in as a new guest. */
    protected void loggedInAsGuest() {
        ProdigyMainActivity screen = login();
        tap(screen, "Guest");
        waitFor(screen::isFinishing);
    }

    /** The email login screen, opened from the login menu. */
    protected Activity prodigy() {
        ProdigyMainActivity screen = login();
        tap(screen, "Prodigy Account");
        return next(screen);
    }

    protected StubServer.Account register(String email, String password) {
        StubServer.Account account = new StubServer.Account();
        account.email = email;
        account.password = password;
        account.name = "Rama";
        server.add(account);
        return account;
    }

    /** Opens the screen that from started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), intent);
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The answer of Google's sign-in screen for a signed-in account whose id token is idToken. */
    protected Intent googleSignedIn(String idToken) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-" + idToken)
                .put("tokenId", idToken).put("email", idToken + "@gmail.example").put("expirationTime", "4102444800")
                .put("grantedScopes", new JSONArray().put("email")).put("obfuscatedIdentifier", idToken).toString());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    protected String pref(String key) {
        return PDGDataPref.getPrefData(game, key);
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the visible view showing exactly this text. */
    protected void tap(Activity screen, String text) {
        assertTrue(shown(screen, text).performClick());
        idle();
    }

    /** The visible view showing exactly this text. */
    protected android.view.View shown(Activity screen, String text) {
        ArrayList<android.view.View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no visible \"" + text + "\" on " + screen.getClass().getSimpleName());
    }

    protected void tap(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    /** Picks a country in the selector that tapping the name view opens. */
    protected void pickCountry(Activity screen, int nameId, String country) {
        tap(screen, nameId);
        android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(country)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no country " + country);
    }

    /** Types a four-digit code into the verify screen's boxes and sends it. */
    protected void enterCode(Activity verify, String code) {
        type(verify, R.id.etxt_verify_code_1, code.substring(0, 1));
        type(verify, R.id.etxt_verify_code_2, code.substring(1, 2));
        type(verify, R.id.etxt_verify_code_3, code.substring(2, 3));
        type(verify, R.id.etxt_verify_code_4, code.substring(3, 4));
        tap(verify, "OK");
    }

    /** The message of the dialog shown last, waiting for it to appear. */
    protected String dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a button of the dialog shown last (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    protected void answer(int which) {
        Dialog shown = ShadowDialog.getLatestDialog();
        ((AlertDialog) shown).getButton(which).performClick();
        idle();
    }
}
