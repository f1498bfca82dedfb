/*
 * Drives the SDK page, its profile and the bind page through Robolectric as a player would,
 * building on the login helpers, StubServer and game activity from Screens. Each test logs in by
 * email or as a guest, then opens the page with sdkPage(), which lets SDKManager start the
 * activity and waits until the event menu has an adapter, so the first tab's news has arrived. The
 * page field keeps that activity's controller so tests can recreate or destroy it. Checks read
 * view state, drawable resource ids, stored preferences and what StubServer recorded in its
 * accounts, tickets and codes.
 */
package com.alvovan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.stubs.StubServer;
import com.alvovan.sdk.ui.DawnBindActivity;
import com.alvovan.sdk.ui.DawnBreak;
import com.alvovan.sdk.ui.DawnSDKActivity;
import com.alvovan.sdk.ui.ProdigyPhoneVerifyActivity;
import com.facebook.login.FacebookApp;
import com.fenvinix.db.southasiaunity.SDKManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK page, its profile, and the bind page. */
public class SdkPageTest extends Screens {
    /** The SDK page that sdkPage() opened. */
    private ActivityController<DawnSDKActivity> page;

    /**
     * The event tab opens focused: its header button takes the focus colour, the first post's text
     * fills the content view, and its image loads later, so the image needs its own wait.
     */
    @Test
    public void eventTab() {
        loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        ListView menu = sdk.findViewById(R.id.list_event_menu);
        waitFor(() -> menu.getAdapter() != null);

        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("Earn double EXP in every dungeon this weekend.", text(sdk, R.id.txt_event_content).trim());
        ImageView image = sdk.findViewById(R.id.img_event_content);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(color(R.color.colorHeaderFocus), ((Button) sdk.findViewById(R.id.btn_dawn_event)).getCurrentTextColor());

        // menuRow asks the adapter for a row each time, so the drawable read after the click shows
        // the adapter's new selection: row 1 turns focus and row 0 turns idle.
        Button second = menuRow(menu, 1);
        assertEquals(R.drawable.btn_news_1_idle, shadowOf(second.getBackground()).getCreatedFromResId());
        // No idle is run here; the assertions that follow expect the click to swap content and
        // selection at once.
        second.performClick();
        assertEquals(R.drawable.btn_news_1_focus, shadowOf(menuRow(menu, 1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_news_0_idle, shadowOf(menuRow(menu, 0).getBackground()).getCreatedFromResId());
        assertEquals("Log in every day for seven days to claim a rare mount.", text(sdk, R.id.txt_event_content).trim());
        // The second post's content is expected to show no image, so the image view is hidden
        // rather than left holding the first post's picture.
        assertEquals(View.GONE, image.getVisibility());
    }

    /**
     * Nine posts are added to the server's news before login, giving the event list more than ten
     * candidates; the menu is expected to stop at ten rows.
     */
    @Test
    public void theMenuShowsTenPostsAtMost() throws Exception {
        for (int i = 0; i < 9; i++) {
            server.news.getJSONArray("posts").put(new org.json.JSONObject().put("id", 200 + i).put("category", "3")
                    .put("link", "https://news.example/" + i).put("featured_media", "0")
                    .put("title", "Event " + i).put("content", "<p>Event " + i + "</p>"));
        }
        loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();

        assertEquals(10, ((ListView) sdk.findViewById(R.id.list_event_menu)).getAdapter().getCount());
    }

    /**
     * Switching tabs moves the focus colour from the event header to the announcement header, and
     * the announcement list loads its own posts, hence the wait on its adapter.
     */
    @Test
    public void announcementTab() {
        loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Announcement");
        ListView menu = sdk.findViewById(R.id.list_announcement_menu);
        waitFor(() -> menu.getAdapter() != null);

        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("A new server opens today at 10:00.", text(sdk, R.id.txt_announcement_content).trim());
        assertEquals(color(R.color.colorHeaderFocus), ((Button) sdk.findViewById(R.id.btn_dawn_announcement)).getCurrentTextColor());
        assertEquals(color(R.color.colorHeaderIdle), ((Button) sdk.findViewById(R.id.btn_dawn_event)).getCurrentTextColor());
        menuRow(menu, 1).performClick();
        assertEquals("Balance changes for all classes.", text(sdk, R.id.txt_announcement_content).trim());
    }

    /**
     * The support form is prefilled from the logged-in profile; the server's ticket fields are
     * checked against the typed subject and content and the account's email and name.
     */
    @Test
    public void supportTab() {
        StubServer.Account account = loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Support");

        assertEquals(account.email, text(sdk, R.id.etxt_support_email));
        assertEquals("Player Rama", text(sdk, R.id.txt_support_name));
        tap(sdk, "Send");
        // An empty subject sets an error on the field.
        assertEquals("This field is required.", ((EditText) sdk.findViewById(R.id.etxt_support_subject)).getError());

        type(sdk, R.id.etxt_support_subject, "Lost item");
        type(sdk, R.id.etxt_support_content, "My sword is gone.");
        tap(sdk, "Send");
        waitFor(() -> "Your ticket has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> ticket = server.tickets.get(0);
        assertEquals("Lost item", ticket.get("subject"));
        assertEquals(account.email, ticket.get("email"));
        assertEquals("Rama", ticket.get("fullname"));
        assertEquals("My sword is gone.", ticket.get("contents"));

        // With the stored user_name cleared, Send shows a dialog instead of posting, so the
        // server's ticket count stays at one.
        com.alvovan.sdk.data.PDGDataPref.setPreferences(game, "user_name", "");
        tap(sdk, "Send");
        assertEquals("Please set your name in the profile first.", dialog());
        assertEquals(1, server.tickets.size());
    }

    /**
     * After recreate the restored page must show exactly one fragment after a tab tap; a second
     * child in the container would mean the old tab stayed under the new one.
     */
    @Test
    public void aTurnedPageShowsOneTab() {
        loggedInWithEmail();
        sdkPage();
        page.recreate();
        tap(page.get(), "Announcement");
        waitFor(() -> ((ListView) page.get().findViewById(R.id.list_announcement_menu)).getAdapter() != null);

        assertEquals(1, ((ViewGroup) page.get().findViewById(R.id.main_fragment_container)).getChildCount());
    }

    /**
     * Each page is destroyed while its request is still open, and the answer must still land
     * without the page.
     */
    @Test
    public void leavingThePageBeforeAnAnswerArrives() {
        loggedInWithEmail();
        for (String tab : new String[]{"Event", "Announcement"}) {
            tap(sdkPage(), tab);
            // The shared news list is emptied while a tab reloads, so an empty list means the
            // request is outstanding when the page is torn down below.
            waitFor(PDGCore.instance().News().posts::isEmpty);
            page.pause().stop().destroy();
            // The answer still fills PDGCore's news list after the page is gone.
            waitFor(() -> !PDGCore.instance().News().posts.isEmpty());
        }

        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Support");
        type(sdk, R.id.etxt_support_subject, "Lost item");
        type(sdk, R.id.etxt_support_content, "My sword is gone.");
        tap(sdk, "Send");
        ViewGroup content = sdk.findViewById(android.R.id.content);
        // The loading overlay is expected as the last child of the content view after Send.
        View loading = content.getChildAt(content.getChildCount() - 1);
        page.pause().stop().destroy();
        // The overlay is hidden once the ticket answer arrives, even though the page was
        // destroyed, and the ticket is still recorded once.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(1, server.tickets.size());
    }

    /**
     * Each community entry is clicked through its label's parent row, which must start an
     * ACTION_VIEW intent for that entry's link.
     */
    @Test
    public void communityTab() {
        loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Community");
        String[][] links = {{"Facebook Fan Page", "https://social.example/fanpage/"},
                {"Facebook Group", "https://social.example/group/"},
                {"Instagram", "https://photos.example/profile/"}, {"YouTube", "https://video.example/channel/"}};
        for (String[] link : links) {
            ((View) shown(sdk, link[0]).getParent()).performClick();
            Intent view = shadowOf(sdk).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }

    @Test
    public void faqTab() {
        loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        // shown() throws if the question is not visible, so reaching the end is the check.
        tap(sdk, "FAQ");
        shown(sdk, "How do I keep my guest progress?");
    }

    /**
     * For an email player the guest bind block is hidden; each edit button toggles its field
     * between editing (enabled, confirm drawable) and saved (disabled, edit drawable).
     */
    @Test
    public void profileEditsNameEmailAndBirthday() {
        StubServer.Account account = loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Profile");
        assertEquals(String.valueOf(account.id), text(sdk, R.id.etxt_profile_id));
        assertEquals("Rama", text(sdk, R.id.etxt_profile_name));
        assertEquals(View.GONE, sdk.findViewById(R.id.layout_profile_bind_guest).getVisibility());

        int[][] fields = {{R.id.btn_profile_edit_name, R.id.etxt_profile_name},
                {R.id.btn_profile_edit_email, R.id.etxt_profile_email},
                {R.id.btn_profile_edit_birthday, R.id.etxt_profile_birthday}};
        String[] values = {"Sita", "sita@mail.example", "2000-01-31"};
        String[] stored = {"user_name", "user_email", "user_birthday"};
        for (int i = 0; i < fields.length; i++) {
            Button edit = sdk.findViewById(fields[i][0]);
            EditText field = sdk.findViewById(fields[i][1]);
            tap(sdk, fields[i][0]);
            assertTrue(field.isEnabled());
            assertEquals(R.drawable.btn_dawn_confirm, shadowOf(edit.getBackground()).getCreatedFromResId());
            field.setText(values[i]);
            tap(sdk, fields[i][0]);
            assertFalse(field.isEnabled());
            assertEquals(R.drawable.btn_dawn_edit, shadowOf(edit.getBackground()).getCreatedFromResId());
            // Copied into locals because the lambda below needs effectively final values, and i
            // changes.
            String value = values[i], key = stored[i];
            // Saving updates the preference after the server answers, so the stored value is
            // awaited; the server account ends up with all three new values.
            waitFor(() -> value.equals(pref(key)));
            assertEquals(value, field.getText().toString());
        }
        assertEquals("Sita", account.name);
        assertEquals("sita@mail.example", account.email);
        assertEquals("2000-01-31", account.birthday);
    }

    /**
     * Each toggle binds on the first click and unbinds on the second; the provider's email text
     * and the toggle drawable follow the server's providers map.
     */
    @Test
    public void profileBindsAndUnbindsFacebookAndGoogle() throws Exception {
        StubServer.Account account = loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Profile");
        Button facebook = sdk.findViewById(R.id.toggle_profile_facebook);
        Button google = sdk.findViewById(R.id.toggle_profile_google);
        assertEquals(R.drawable.toggle_dawn_off, shadowOf(facebook.getBackground()).getCreatedFromResId());

        facebook.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(sdk).getNextStartedActivityForResult();
        // The Facebook result is built by FacebookApp.loggedIn from the intent the page sent and
        // handed straight to onActivityResult with the request code the page used.
        sdk.onActivityResult(login.requestCode, Activity.RESULT_OK, FacebookApp.loggedIn(login.intent, "fb-token-2"));
        waitFor(() -> !text(sdk, R.id.txt_profile_email_facebook).isEmpty());
        assertEquals("fb-token-2", account.providers.get("facebook"));
        assertEquals(R.drawable.toggle_dawn_on, shadowOf(facebook.getBackground()).getCreatedFromResId());

        google.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(sdk).getNextStartedActivityForResult();
        // Google's answer goes through receiveResult with the sign-in intent the page started,
        // carrying the account from googleSignedIn.
        shadowOf(sdk).receiveResult(signIn.intent, Activity.RESULT_OK, googleSignedIn("google-token-2"));
        waitFor(() -> !text(sdk, R.id.txt_profile_email_google).isEmpty());
        assertEquals("google-token-2", account.providers.get("google"));

        facebook.performClick();
        waitFor(() -> text(sdk, R.id.txt_profile_email_facebook).isEmpty());
        assertNull(account.providers.get("facebook"));
        assertEquals(R.drawable.toggle_dawn_off, shadowOf(facebook.getBackground()).getCreatedFromResId());
        google.performClick();
        waitFor(() -> text(sdk, R.id.txt_profile_email_google).isEmpty());
        // After both unbinds no provider is left on the account.
        assertTrue(account.providers.isEmpty());
    }

    /**
     * A guest gets no edit buttons; Bind Account starts DawnBindActivity.
     */
    @Test
    public void guestProfileOffersBindingOnly() {
        loggedInAsGuest();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Profile");

        assertEquals(View.GONE, sdk.findViewById(R.id.btn_profile_edit_name).getVisibility());
        tap(sdk, "Bind Account");
        assertEquals(DawnBindActivity.class.getName(), shadowOf(sdk).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Close asks a guest to bind: the positive button finishes the page and starts the bind page,
     * the negative button only finishes it.
     */
    @Test
    public void closeAsksAGuestToBind() {
        loggedInAsGuest();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Close");
        assertEquals("Your guest account is not bound. Bind it now?", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sdk.isFinishing());
        assertEquals(DawnBindActivity.class.getName(), shadowOf(sdk).getNextStartedActivity().getComponent().getClassName());

        // A second page is opened so the negative answer is checked on a fresh activity with no
        // started intents.
        DawnSDKActivity again = sdkPage();
        tap(again, "Close");
        dialog();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * A bound player closes without any alert dialog appearing.
     */
    @Test
    public void closeLetsABoundPlayerGo() {
        loggedInWithEmail();
        DawnSDKActivity sdk = sdkPage();
        tap(sdk, "Close");
        waitFor(sdk::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * The confirm field is required; after a successful bind the player is still a guest until
     * refresh() loads the user data again from the server.
     */
    @Test
    public void bindEmail() {
        loggedInAsGuest();
        Activity bind = bindPage();
        tap(bind, "Bind Email");
        type(bind, R.id.etxt_bind_email, "guest@mail.example");
        type(bind, R.id.etxt_bind_email_password, "secret1");
        tap(bind, "OK");
        assertEquals("This field is required.", ((EditText) bind.findViewById(R.id.etxt_bind_email_confirm)).getError());
        type(bind, R.id.etxt_bind_email_confirm, "secret1");
        tap(bind, "OK");

        waitFor(() -> bind.findViewById(R.id.layout_bind_email_success).isShown());
        assertEquals("A verification email has been sent to guest@mail.example", text(bind, R.id.txt_bind_success));
        assertTrue(DawnBreak.playerIsGuest());
        refresh();
        assertFalse(DawnBreak.playerIsGuest());
    }

    /**
     * Picking Indonesia stores country "ID"; the verification code is read from StubServer's
     * codes, keyed by the phone number.
     */
    @Test
    public void bindPhone() {
        loggedInAsGuest();
        Activity bind = bindPage();
        tap(bind, "Bind Phone");
        pickCountry(bind, R.id.txt_bind_phone_countryname, "Indonesia");
        type(bind, R.id.etxt_bind_phone, "87770001");
        type(bind, R.id.etxt_bind_phone_password, "secret1");
        type(bind, R.id.etxt_bind_phone_confirm, "secret1");
        tap(bind, "OK");
        waitFor(bind::isFinishing);
        ProdigyPhoneVerifyActivity verify = next(bind);
        // The verify screen opened from binding hides its back control.
        assertEquals(View.GONE, verify.findViewById(R.id.layout_verify_back).getVisibility());

        enterCode(verify, server.codes.get("87770001"));
        waitFor(verify::isFinishing);
        // A correct code finishes the verify screen and returns to the SDK page.
        assertEquals(DawnSDKActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        StubServer.Account account = server.accounts.get(0);
        assertEquals("87770001", account.phone);
        assertEquals("ID", account.country);
        assertEquals("", account.uuid);
    }

    /** The SDK page as the game opens it, once its first tab (events) has loaded. */
    private DawnSDKActivity sdkPage() {
        SDKManager.OpenSDKPage();
        // The intent that SDKManager started from game is handed to the controller, so the page is
        // built with whatever extras that call put in it.
        page = Robolectric.buildActivity(DawnSDKActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        DawnSDKActivity sdk = page.get();
        waitFor(() -> ((ListView) sdk.findViewById(R.id.list_event_menu)).getAdapter() != null);
        return sdk;
    }

    /** The bind page as the game opens it for a guest. */
    private Activity bindPage() {
        SDKManager.OpenBindPage();
        // The bind page may be started after asynchronous work; peek waits without taking the
        // intent, which next() then consumes.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return next(game);
    }

    private void refresh() {
        // A one-element array, because the anonymous listener cannot assign a local variable.
        boolean[] done = {false};
        DawnBreak.refreshUserData(game, new com.alvovan.sdk.util.PDGListener.CoreRequestListener() {
            public void onRequestFailed(String error, String message) { }
            public void onRequestSuccess() { done[0] = true; }
        });
        waitFor(() -> done[0]);
    }

    private int color(int id) {
        // The resource colour is returned as an int, the same form getCurrentTextColor returns.
        return game.getResources().getColor(id);
    }

    private static Button menuRow(ListView menu, int position) {
        // With no view to recycle, the adapter builds a fresh row, whose background reflects its
        // current selection rather than a row drawn earlier.
        Button row = menu.getAdapter().getView(position, null, menu).findViewById(R.id.btn_listview_news);
        assertNotNull(row);
        return row;
    }
}
