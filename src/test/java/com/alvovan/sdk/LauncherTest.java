/*
 * Starts DawnMainActivity through Robolectric and checks its start-up and its Login and Play Game
 * buttons against the stub server and stored preferences. The tests wait on a stored preference or
 * a finishing screen before checking, since the launcher's requests finish after setup returns.
 * guestLoginOnTheScreenOpenedBy carries a login through the menu the launcher opened, and logged
 * looks for an exact message under the SDK's log tag.
 */
package com.alvovan.sdk;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.ui.DawnMainActivity;
import com.alvovan.sdk.ui.ProdigyMainActivity;
import com.alvovan.sdk.util.PDGConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launcher activity. */
public class LauncherTest extends Screens {

    @Test
    public void startFetchesCredentialsImportsCountriesAndLoadsTheStoredUser() {
        server.tokens.put("token-1", register("player@mail.example", "secret1"));
        // A stored token that the server maps to a registered account, so start-up can load that
        // user.
        PDGDataPref.setPreferences(game, "user_access_token", "token-1");

        Activity launcher = Robolectric.buildActivity(DawnMainActivity.class).setup().get();
        waitFor(() -> !pref("user_id").isEmpty());

        assertTrue(pref("authorization").startsWith("Bearer "));
        assertFalse(PDGCore.instance().tokenCredentialsExpires(pref("credentials_expires"), pref("credentials_accepted")));
        // The stored expiry counts as live against the stored accepted value but as expired
        // against "0".
        assertTrue(PDGCore.instance().tokenCredentialsExpires(pref("credentials_expires"), "0"));
        assertEquals(26, PDGCore.instance().Country().getData().size());
        assertEquals("Rama", pref("user_name"));
        shown(launcher, "Login");
        shown(launcher, "Play Game");
    }

    @Test
    public void loginButtonStartsTheSdkAndAGuestLoginCompletes() {
        Activity launcher = Robolectric.buildActivity(DawnMainActivity.class).setup().get();
        // Login is tapped only once a credentials token is stored.
        waitFor(() -> !pref("credentials_token").isEmpty());
        tap(launcher, "Login");

        guestLoginOnTheScreenOpenedBy(launcher);

        assertEquals("GST" + pref("user_id"), pref("user_name"));
        assertEquals("dawnbreak.db", PDGConfig.dbPath);
        logged("Logged in: " + pref("user_name"));
    }

    @Test
    public void aRejectedStoredTokenLeadsToTheLoginMenuWhereALoginCompletes() {
        PDGDataPref.setPreferences(game, "user_access_token", "dropped-token");
        Activity launcher = Robolectric.buildActivity(DawnMainActivity.class).setup().get();
        // A stored token the server does not know leads to the session-expired dialog, and its
        // positive button opens the login menu.
        assertEquals("Your session has expired.", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);

        guestLoginOnTheScreenOpenedBy(launcher);
        logged("Logged in: GST" + pref("user_id"));
    }

    @Test
    public void playGameLogsTheStart() {
        Activity launcher = Robolectric.buildActivity(DawnMainActivity.class).setup().get();
        tap(launcher, "Play Game");
        logged("Start Game.");
    }

    /** Logs in as a new guest on the login menu that the launcher opened last. */
    private void guestLoginOnTheScreenOpenedBy(Activity launcher) {
        ProdigyMainActivity login = next(launcher);
        // The menu gets an empty answer to its REQUEST_CODE_EXTERNAL permission request before
        // Guest is tapped.
        login.onRequestPermissionsResult(login.REQUEST_CODE_EXTERNAL, new String[0], new int[0]);
        tap(login, "Guest");
        waitFor(login::isFinishing);
    }

    private static void logged(String message) {
        // Passes only if some message under PDGConfig.LOG equals the text exactly.
        assertTrue(ShadowLog.getLogsForTag(PDGConfig.LOG).stream().anyMatch(log -> log.msg.equals(message)));
    }
}
