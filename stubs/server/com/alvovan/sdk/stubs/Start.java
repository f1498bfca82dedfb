package com.alvovan.sdk.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovan.sdk.R;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.ui.ProdigyMainActivity;
import com.fenvinix.db.southasiaunity.SDKCallback;
import com.fenvinix.db.southasiaunity.SDKManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): plays the host's part under Robolectric. It starts the stand-in server,
 * points the SDK at it, launches the manifest's launcher activity, then plays Unity's part through
 * SDKManager.Login and logs in as a new guest, printing each screen it reaches.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        System.setProperty("pdg.server", server.start());
        // Android grants the normal permission INTERNET at install; Robolectric grants nothing by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        waitFor(() -> !PDGDataPref.getPrefData(launcher, "credentials_token").isEmpty());
        print(launcher);

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKManager.Login("dawnbreak", new SDKCallback() {
            public void onLog(String msg) { System.out.println("[unity] onLog " + msg); }
            public void onLoginSuccess(String token, String userId, String userName) {
                System.out.println("[unity] onLoginSuccess " + token + " " + userId + " " + userName);
            }
            public void onLoginCancel() { System.out.println("[unity] onLoginCancel"); }
            public void onPurchaseSuccess(String response) { System.out.println("[unity] onPurchaseSuccess " + response); }
            public void onPurchaseFailed(String error, String message) { System.out.println("[unity] onPurchaseFailed " + error + " " + message); }
            public void onFacebookResult(String error) { System.out.println("[unity] onFacebookResult " + error); }
        });
        ProdigyMainActivity login = (ProdigyMainActivity) next(UnityPlayer.currentActivity);
        // Android 13 and later no longer grant WRITE_EXTERNAL_STORAGE: the request is denied.
        login.onRequestPermissionsResult(login.REQUEST_CODE_EXTERNAL, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> true);
        print(login);

        // The first button of the login menu: Guest.
        ((ViewGroup) login.findViewById(R.id.layout_prodigy_menu)).getChildAt(0).performClick();
        waitFor(login::isFinishing);
        server.stop();
    }

    /** Opens the screen that from started last, as Android would. */
    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** Prints the screen's visible texts, buttons in brackets. */
    static void print(Activity activity) {
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getSimpleName() + "\n");
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            out.append(view instanceof android.widget.Button ? "  [" + text + "]\n" : "  " + text + "\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
