/*
 * Walks the login, registration, verification and password reset screens as a player would, typing
 * into fields, tapping buttons by their text and answering dialogs, against the stub server.
 * Results are read from the unity list, stored preferences, the server's accounts, codes and
 * verifications, and the next started activity. Each test opens the screen it needs: login() gives
 * the main menu, prodigy() the screen with the email fields and phone() the phone screen reached
 * from it. The helpers at the end make a phone account, carry a phone registration to the verify
 * screen and build a wrong code.
 */
package com.alvovan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.DBHandler;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.stubs.StubServer;
import com.alvovan.sdk.ui.ProdigyGuestActivity;
import com.alvovan.sdk.ui.ProdigyMainActivity;
import com.alvovan.sdk.ui.ProdigyPhoneRegisterActivity;
import com.alvovan.sdk.ui.ProdigyPhoneVerifyActivity;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGResponse;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookApp;
import com.fenvinix.db.southasiaunity.SDKManager;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens. */
public class LoginTest extends Screens {

    @Test
    public void autoLoginWithAStoredUserToken() {
        StubServer.Account account = register("player@mail.example", "secret1");
        server.tokens.put("token-1", account);
        PDGDataPref.setPreferences(game, "user_access_token", "token-1");

        ProdigyMainActivity screen = login();
        waitFor(screen::isFinishing);

        // Exactly one line reaches the game: the stored token, the account id and the account's
        // name.
        assertEquals("[onLoginSuccess token-1 " + account.id + " Rama]", unity.toString());
    }

    @Test
    public void autoLoginWithTheServerDownSaysNetworkUnstable() {
        // Credentials are already stored, so the stopped server fails the user request and the
        // dialog reports the network.
        PDGDataPref.setPreferences(game, "credentials_token", "credentials");
        PDGDataPref.setPreferences(game, "user_access_token", "token-1");
        server.stop();

        login();

        assertEquals("Network Unstable.", dialog());
    }

    @Test
    public void autoLoginWithAnExpiredSessionClearsTheTokensAndStartsOver() {
        PDGDataPref.setPreferences(game, "user_access_token", "stale");
        ProdigyMainActivity screen = login();

        assertEquals("Your session has expired.", dialog());
        // The stale token is cleared before the dialog is answered; the positive button then
        // finishes the menu and opens a fresh one.
        assertEquals("", pref("user_access_token"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(ProdigyMainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestLoginThenTheStoredGuests() {
        ProdigyMainActivity screen = login();
        tap(screen, "Guest");
        waitFor(screen::isFinishing);
        String firstId = pref("user_id");
        // A new guest is named GST followed by its id.
        assertEquals("onLoginSuccess " + pref("user_access_token") + " " + firstId + " GST" + firstId, unity.get(0));

        SDKManager.Logout();
        screen = login();
        tap(screen, "Guest");
        // After logout, Guest opens the stored guest list instead of making a new guest.
        ProdigyGuestActivity guests = next(screen);
        ListView list = guests.findViewById(R.id.list_guest);
        assertEquals(1, list.getAdapter().getCount());

        tap(guests, "New Guest");
        // Creating a guest finishes after the tap returns, so the list count is polled.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The newest guest comes first.
        row(list, 0, R.id.btn_listview_guest_delete).performClick();
        assertEquals("Delete this guest account?", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());

        Button first = row(list, 0, R.id.btn_listview_guest);
        // The remaining row is the first guest, labelled with its id.
        assertEquals("Guest " + firstId, first.getText().toString());
        first.performClick();
        waitFor(guests::isFinishing);
        assertEquals("onLoginSuccess " + pref("user_access_token") + " " + firstId + " GST" + firstId, unity.get(1));
    }

    @Test
    public void aSixthGuestIsRefused() {
        DBHandler db = new DBHandler(game);
        // Five guests stored before the list opens, one for each allowed slot.
        for (int i = 1; i <= 5; i++) DBContract.TABLE_GUEST.insertData(db.getWritableDatabase(), "uuid-" + i, "" + i);
        db.close();
        ProdigyMainActivity screen = login();
        tap(screen, "Guest");
        ProdigyGuestActivity guests = next(screen);

        tap(guests, "New Guest");

        // The sixth is refused before any guest is created, so the list keeps five rows.
        assertEquals("You can have at most 5 guest accounts.", dialog());
        assertEquals(5, ((ListView) guests.findViewById(R.id.list_guest)).getAdapter().getCount());
    }

    @Test
    public void emailLogin() {
        StubServer.Account account = register("player@mail.example", "secret1");
        Activity email = prodigy();

        tap(email, "OK");
        // An empty email is caught on the field itself, before any request.
        assertEquals("This field is required.", ((EditText) email.findViewById(R.id.etxt_login_email)).getError());

        type(email, R.id.etxt_login_email, account.email);
        type(email, R.id.etxt_login_email_password, "wrong");
        tap(email, "OK");
        assertEquals("Wrong email/phone number or password.", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);

        type(email, R.id.etxt_login_email_password, "secret1");
        tap(email, "OK");
        waitFor(email::isFinishing);
        assertEquals("onLoginSuccess " + pref("user_access_token") + " " + account.id + " Rama", unity.get(0));
        // No message under the SDK log tag may contain the access token.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(PDGConfig.LOG)) {
            assertFalse(log.msg, log.msg.contains(pref("user_access_token")));
        }
    }

    @Test
    public void emailRegister() {
        // The email is registered first so the later register attempt with it is rejected by the
        // server.
        register("player@mail.example", "secret1");
        Activity email = prodigy();
        tap(email, "Register");
        Activity register = next(email);

        type(register, R.id.etxt_register_email, "player@mail.example");
        type(register, R.id.etxt_register_email_password, "secret2");
        type(register, R.id.etxt_register_email_confirm, "secret3");
        tap(register, "OK");
        // The mismatch is shown as the confirm field's error, not as a dialog.
        assertEquals("Password and confirm password must match.",
                ((EditText) register.findViewById(R.id.etxt_register_email_confirm)).getError());

        type(register, R.id.etxt_register_email_confirm, "secret2");
        tap(register, "OK");
        assertEquals("The email has already been taken.", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);

        type(register, R.id.etxt_register_email, "new@mail.example");
        tap(register, "OK");
        waitFor(() -> register.findViewById(R.id.layout_register_email_success).isShown());
        assertEquals("A verification email has been sent to new@mail.example", text(register, R.id.txt_register_success));
        // The server stores the password that passed the confirm check.
        assertEquals("secret2", server.account("new@mail.example").password);
    }

    @Test
    public void phoneLoginThroughTheCountryPicker() {
        StubServer.Account account = phoneAccount();
        Activity phone = phone();

        tap(phone, "OK");
        // The country is checked first and its error is set on the country name view.
        assertEquals("Please select your country.", ((TextView) phone.findViewById(R.id.txt_login_phone_countryname)).getError());

        pickCountry(phone, R.id.txt_login_phone_countryname, "Indonesia");
        // Picking a country fills in its calling code beside it.
        assertEquals("+62", text(phone, R.id.txt_login_phone_countrycode));
        type(phone, R.id.etxt_login_phone, "81234567");
        type(phone, R.id.etxt_login_phone_password, "secret1");
        tap(phone, "OK");
        waitFor(phone::isFinishing);
        assertEquals("onLoginSuccess " + pref("user_access_token") + " " + account.id + " Rama", unity.get(0));
    }

    @Test
    public void phoneRegisterAndVerify() {
        ProdigyPhoneVerifyActivity verify = registerPhone("85550001");

        // The number is masked to its last four digits: "85550001" gives "****0001".
        assertEquals("****0001", text(verify, R.id.txt_verify_phone));
        Button resend = verify.findViewById(R.id.btn_verify_resend);
        // After 59 one-second steps the resend button is still disabled; the 60th enables it and
        // its label shows a count of 0.
        for (int second = 0; second < 59; second++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertFalse(resend.isEnabled());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.isEnabled());
        assertEquals("Re-Send Code (0)", resend.getText().toString());

        tap(verify, R.id.btn_verify_resend);
        // Resending disables the button again, and the code is read only after that so it is the
        // one just sent.
        waitFor(() -> !resend.isEnabled());
        String code = server.codes.get("85550001");

        // Every digit of the code is changed, so no digit can match by chance.
        enterCode(verify, wrong(code));
        assertEquals("The verification code is invalid.", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);

        enterCode(verify, code);
        waitFor(verify::isFinishing);
        // A correct code finishes the verify screen and opens the phone login screen.
        assertEquals("com.alvovan.sdk.ui.ProdigyPhoneActivity",
                shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        // The registration is the only account, so index 0 holds it with the first password and
        // the number.
        assertEquals("secret1", server.accounts.get(0).password);
        assertEquals("85550001", server.accounts.get(0).phone);
    }

    @Test
    public void verifyMovesFocusAndCancels() {
        ProdigyPhoneVerifyActivity verify = registerPhone("85550002");

        type(verify, R.id.etxt_verify_code_1, "1");
        // A digit moves focus to the next box, and clearing a box moves it back one.
        assertTrue(verify.findViewById(R.id.etxt_verify_code_2).isFocused());
        type(verify, R.id.etxt_verify_code_2, "2");
        type(verify, R.id.etxt_verify_code_2, "");
        assertTrue(verify.findViewById(R.id.etxt_verify_code_1).isFocused());

        tap(verify, "Cancel");
        // Cancel removes the pending verification on the server, so the right code is then refused
        // as an invalid token.
        waitFor(server.verifications::isEmpty);
        enterCode(verify, server.codes.get("85550002"));
        assertEquals("The verification token is invalid.", dialog());

        tap(verify, "Clear Token");
        // Clear Token empties both the stored verify token and its expiry.
        assertEquals("", pref("verify_token"));
        assertEquals("", pref("verify_expired_in"));
    }

    @Test
    public void registerAndPhoneResetResumeALiveCodeAndDropAnExpiredOne() {
        // An expiry 300 seconds after the current epoch second counts as live, so the register
        // screen goes straight to the verify screen.
        PDGDataPref.setPreferences(game, "verify_expired_in", String.valueOf(System.currentTimeMillis() / 1000 + 300));
        Activity live = Robolectric.buildActivity(ProdigyPhoneRegisterActivity.class).setup().get();
        assertEquals(ProdigyPhoneVerifyActivity.class.getName(),
                shadowOf(live).getNextStartedActivity().getComponent().getClassName());

        Activity phone = phone();
        tap(phone, "Forgot Password");
        // The first next is the reset screen and the second the verify screen it opened.
        Activity verify = next(next(phone));
        verify.onBackPressed();
        Activity reset = next(verify);
        assertTrue(reset.findViewById(R.id.layout_password_phone).isShown());
        // Back from the verify screen opens the reset screen with its phone layout shown, and that
        // screen starts nothing further.
        assertNull(shadowOf(reset).getNextStartedActivity());

        // One second in the past counts as expired: the screen stays and the stored expiry is
        // cleared.
        PDGDataPref.setPreferences(game, "verify_expired_in", String.valueOf(System.currentTimeMillis() / 1000 - 1));
        Activity expired = Robolectric.buildActivity(ProdigyPhoneRegisterActivity.class).setup().get();
        assertNull(shadowOf(expired).getNextStartedActivity());
        assertEquals("", pref("verify_expired_in"));
    }

    @Test
    public void forgotPasswordByEmail() {
        register("player@mail.example", "secret1");
        Activity email = prodigy();
        tap(email, "Forgot Password");
        Activity reset = next(email);

        type(reset, R.id.etxt_reset_password_email, "player@mail.example");
        tap(reset, "OK");

        // Success is shown on the same screen once its success layout appears.
        waitFor(() -> reset.findViewById(R.id.layout_reset_password_success).isShown());
        assertEquals("A password reset email has been sent to player@mail.example",
                text(reset, R.id.txt_reset_password_message));
    }

    @Test
    public void forgotPasswordByPhone() {
        StubServer.Account account = phoneAccount();
        Activity phone = phone();
        tap(phone, "Forgot Password");
        Activity reset = next(phone);
        pickCountry(reset, R.id.txt_reset_password_countryname, "Indonesia");
        type(reset, R.id.etxt_reset_password_phone, "81234567");
        tap(reset, "OK");
        waitFor(reset::isFinishing);
        Activity verify = next(reset);
        enterCode(verify, server.codes.get("81234567"));
        waitFor(verify::isFinishing);
        // A verified code leads from the reset screen through verify to the new-password screen.
        Activity newPassword = next(verify);

        type(newPassword, R.id.etxt_reset_password, "secret9");
        type(newPassword, R.id.etxt_reset_confirm, "secret9");
        tap(newPassword, "OK");
        waitFor(newPassword::isFinishing);
        // The server account now holds the new password, and the login screen opened next accepts
        // it.
        assertEquals("secret9", account.password);

        Activity login = next(newPassword);
        pickCountry(login, R.id.txt_login_phone_countryname, "Indonesia");
        type(login, R.id.etxt_login_phone, "81234567");
        type(login, R.id.etxt_login_phone_password, "secret9");
        tap(login, "OK");
        waitFor(login::isFinishing);
        assertEquals(String.valueOf(account.id), pref("user_id"));
    }

    @Test
    public void facebookLogin() {
        ProdigyMainActivity screen = login();
        tap(screen, "Facebook");
        // The first for-result intent is taken here so the second tap's intent is the one read
        // below.
        shadowOf(screen).getNextStartedActivityForResult();
        screen.onActivityResult(facebookRequestCode(), Activity.RESULT_CANCELED, null);
        idle();
        // A canceled Facebook result shows no error dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        tap(screen, "Facebook");
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), request.getComponent().getClassName());
        screen.onActivityResult(facebookRequestCode(), Activity.RESULT_OK, FacebookApp.loggedIn(request, "fb-token-1"));
        waitFor(screen::isFinishing);

        // The Facebook token is stored as the account's facebook provider, and the user name is FB
        // followed by the id.
        assertEquals("fb-token-1", server.accounts.get(0).providers.get("facebook"));
        assertEquals("FB" + pref("user_id"), pref("user_name"));
        assertTrue(unity.get(0).startsWith("onLoginSuccess "));
    }

    @Test
    public void googleLogin() throws Exception {
        ProdigyMainActivity screen = login();
        tap(screen, "Google");
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A canceled Google result shows no error dialog, leaves the menu usable and sends nothing
        // to the game.
        screen.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shown(screen, "Guest");
        assertTrue(unity.isEmpty());

        screen.onActivityResult(10001, Activity.RESULT_OK, googleSignedIn("google-token-1"));
        waitFor(screen::isFinishing);
        assertEquals("google-token-1", server.accounts.get(0).providers.get("google"));
        // A Google login names the user G followed by the id.
        assertEquals("G" + pref("user_id"), pref("user_name"));
    }

    @Test
    public void eulaOpensAndCloses() {
        ProdigyMainActivity screen = login();
        tap(screen, "Terms of Service");
        assertTrue(screen.findViewById(R.id.layout_webview_eula).isShown());
        assertEquals("http://game-terms.example/eula",
                shadowOf((WebView) screen.findViewById(R.id.webview_eula)).getLastLoadedUrl());
        tap(screen, "Close");
        // Close hides the terms layout with GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_webview_eula).getVisibility());
    }

    @Test
    public void backCancelsTheLogin() {
        ProdigyMainActivity screen = login();
        screen.onBackPressed();
        // Back sends only onLoginCancel to the game and finishes the menu.
        assertEquals("[onLoginCancel]", unity.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aJsonFailureIsShownAsItIs() {
        // A failure of type "json" shows its message unchanged.
        PDGResponse.handleRequestError(login(), "json", "Failed to get user data.");
        assertEquals("Failed to get user data.", dialog());
    }

    private Activity phone() {
        Activity email = prodigy();
        tap(email, "Login with Phone");
        return next(email);
    }

    private StubServer.Account phoneAccount() {
        // An account with an empty email, found only by its country and phone number.
        StubServer.Account account = register("", "secret1");
        account.country = "ID";
        account.phone = "81234567";
        return account;
    }

    /** Registers a phone number from the phone login screen, up to the verify screen. */
    private ProdigyPhoneVerifyActivity registerPhone(String number) {
        Activity phone = phone();
        tap(phone, "Register");
        Activity register = next(phone);
        pickCountry(register, R.id.txt_register_phone_countryname, "Indonesia");
        type(register, R.id.etxt_register_phone, number);
        type(register, R.id.etxt_register_phone_password, "secret1");
        type(register, R.id.etxt_register_phone_confirm, "secret1");
        tap(register, "OK");
        waitFor(register::isFinishing);
        return next(register);
    }

    /** The code with each digit changed. */
    private static String wrong(String code) {
        StringBuilder wrong = new StringBuilder();
        // Each digit goes up by one and 9 wraps to 0, so "407" gives "518".
        for (char digit : code.toCharArray()) wrong.append((char) ('0' + (digit - '0' + 1) % 10));
        return wrong.toString();
    }

    private static int facebookRequestCode() {
        // The request code the Facebook SDK uses for login results, so onActivityResult routes the
        // result to Facebook's login handling.
        return com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
    }

    private static Button row(ListView list, int position, int id) {
        // The adapter builds the row at that position with no recycled view, and the view with the
        // given id is taken from it.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }
}
