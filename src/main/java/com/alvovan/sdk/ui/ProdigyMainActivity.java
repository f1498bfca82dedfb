/*
 * Hosts the SDK login menu and runs startup. onCreate initializes the core and billing, then picks
 * a database path from the write-storage permission state and calls startSdk. startSdk loads
 * country data, starts Google services and chains getCredentials into getUserData. Each menu tap
 * starts a guest, Facebook, Google or email sign-in. Every async request shows a loading view,
 * hides it in both callbacks, sends failures to PDGResponse.handleRequestError and reports success
 * through DawnBreak.onLoginSuccess. PDGConfig.dbPath is shared static state, and every path to
 * startSdk sets it first.
 */
package com.alvovan.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.DBHandler;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.data.PDGGuestData;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGResponse;

import java.io.File;
import java.util.ArrayList;

public class ProdigyMainActivity extends AppCompatActivity {
    /**
     * Request code used when asking for write-storage access. onRequestPermissionsResult matches
     * it so the user's answer leads on to startSdk.
     */
    public final int REQUEST_CODE_EXTERNAL = 1;

    /**
     * Guest rows last read from the local guest table. onTapGuest and createNewGuest replace the
     * whole list on each read rather than appending to it.
     */
    ArrayList<PDGGuestData> guestData = new ArrayList<>();

    /**
     * Creates "com.alvovan.dawnbreak" at the external storage root unless it is already a
     * directory. It is called only after write permission is granted. A failed mkdir is only
     * logged.
     */
    public void createExternalDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "com.alvovan.dawnbreak");

        if(!dir.isDirectory()) {
            boolean created = dir.mkdir();
            PDGLog.message("Folder not found, creating folder. result: " + created);
        }
        else PDGLog.message("Folder already exist.");

        PDGLog.message("Path: " + dir.getAbsolutePath());
    }

    /**
     * Registers a new guest on the server, rereads the guest table once that succeeds, and logs in
     * with the UUID of the first row. It expects the table to hold at least one row after
     * registration, since it reads only index 0.
     */
    void createNewGuest() {
        final View loading = UIHelper.createLoading(this);
        PDGCore.instance().Register().newGuest(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String errorMessage) {
                loading.setVisibility(View.GONE);
                PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
            }

            @Override
            public void onRequestSuccess() {
                loading.setVisibility(View.GONE);

                DBHandler dbHandler = new DBHandler(thisActivity());
                // The helper is opened for this single read and closed right after, before the
                // list is used.
                guestData = DBContract.TABLE_GUEST.getData(dbHandler.getReadableDatabase());
                dbHandler.close();

                String guestUUID = guestData.get(0).getUUID();

                loginGuest(guestUUID);
            }
        });
    }

    /**
     * Requests a credentials token only when none is stored in preferences, then continues to
     * getUserData in both cases. On failure the retry dialog calls this method again, so each
     * retry rereads the stored token before deciding whether to request one.
     */
    public void getCredentials() {
        String credentialsToken = PDGDataPref.getPrefData(this, "credentials_token");

        // An empty string means no token is stored; the equals call needs getPrefData to return a
        // non-null string.
        if(credentialsToken.equals("")) {
            final View loading = UIHelper.createLoading(this);
            PDGCore.instance().getCredentialsToken(this, new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);

                    // Handle network error
                    UIHelper.createDialog(thisActivity(), getResources().getString(R.string.txt_network_error), getResources().getString(R.string.txt_retry), new Runnable() {
                        @Override
                        public void run() {
                            getCredentials();
                        }
                    });
                }

                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);
                    getUserData();
                }
            });
        }
        else {
            getUserData();
        }
    }

    /**
     * Loads the user's data only when a user access token is saved. With no token it does nothing,
     * so no login callback fires and the menu stays up for a manual choice.
     */
    public void getUserData() {
        String accessToken = PDGDataPref.getPrefData(this, "user_access_token");

        if(!accessToken.equals("")) {
            final View loading = UIHelper.createLoading(this);
            PDGCore.instance().User().getData(new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                }

                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);

                    // A saved session counts as a finished login, so the host gets the same
                    // success callback as after an interactive sign-in.
                    DawnBreak.onLoginSuccess(thisActivity());
                }
            });
        }
    }

    /**
     * Sets PDGConfig.dbPath from the write-storage permission, then starts the SDK. On API 23 and
     * up, a missing permission is requested only when no rationale is due, and startup then waits
     * for onRequestPermissionsResult. If a rationale is due, nothing is requested and
     * DBContract.DATABASE_NAME is used at once. Below API 23, PermissionChecker alone decides:
     * granted uses DBHandler.dbPath, otherwise DATABASE_NAME is used.
     */
    public void initiatePermission() {
        if(Build.VERSION.SDK_INT >= 23) {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PDGLog.message("Requesting write external permission.");
                    // This branch does not call startSdk; onRequestPermissionsResult calls it once
                    // the user answers.
                    requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            REQUEST_CODE_EXTERNAL);
                }
                else {
                    PDGConfig.dbPath = DBContract.DATABASE_NAME;
                    startSdk();
                }
            }
            else {
                PDGConfig.dbPath = DBHandler.dbPath;
                startSdk();
            }
        }
        else {
            int result = PermissionChecker.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if(result == PermissionChecker.PERMISSION_GRANTED) {
                PDGConfig.dbPath = DBHandler.dbPath;
                startSdk();
            }
            else {
                PDGConfig.dbPath = DBContract.DATABASE_NAME;
                startSdk();
            }
        }
    }

    /**
     * Runs on every onCreate, so each time this activity is created again the core is initialized
     * with the new instance and billing is started again.
     */
    public void initiateSdk() {
        if(!PDGCore.instance().isFirstSetup()) {
            // Dispose the previous billing instance before initializing again
            PDGCore.instance().Billing().dispose();
        }

        PDGCore.instance().initialize(this);
        PDGCore.instance().Billing().initiate();
    }

    /**
     * Logs in as the guest whose UUID is given. In the code shown, only createNewGuest calls it,
     * right after registration.
     */
    void loginGuest(String id) {
        final View loading = UIHelper.createLoading(this);
        PDGCore.instance().Login().guest(id, new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String errorMessage) {
                loading.setVisibility(View.GONE);
                PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
            }

            @Override
            public void onRequestSuccess() {
                loading.setVisibility(View.GONE);

                DawnBreak.onLoginSuccess(thisActivity());
            }
        });
    }

    /**
     * Handles results from the Facebook and Google sign-in screens. The two checks are separate
     * ifs rather than else-if. The Facebook branch only passes the result to the callback manager
     * held by the core, so the Facebook SDK can finish the login that onTapFacebook started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(FacebookSdk.isFacebookRequestCode(requestCode)) {
            PDGCore.instance().Facebook()
                    .getCallbackManager()
                    .onActivityResult(requestCode, resultCode, data);
        }

        if(requestCode == PDGCore.instance().Google().RC_SIGN_IN) {
            // Builds the account task from the returned intent. The core resolves the task and
            // calls back with success or failure.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            final View loading = UIHelper.createLoading(this);
            PDGCore.instance().Google().handleSignInResult(task, new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                }

                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);
                    DawnBreak.onLoginSuccess(thisActivity());
                }
            });
        }
    }

    /**
     * Back on the menu does not call super. Instead it reports a cancelled login to the host.
     */
    @Override
    public void onBackPressed() {
        DawnBreak.onLoginCancelled(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_main);

        initiateSdk();
        initiatePermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: the menu layout is hidden while the activity is out of the
        // foreground and shown again when it returns.
        UIHelper.getView(this, R.id.layout_prodigy_menu).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_CODE_EXTERNAL:
                // Counts as granted only when exactly one result came back and it is
                // PERMISSION_GRANTED. An empty array, which Android returns for a cancelled
                // request, counts as denied. Both outcomes still call startSdk with the path
                // chosen here.
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PDGConfig.dbPath = DBHandler.dbPath;
                    // createExternalDir runs only after a grant in this callback. The
                    // already-granted branches in initiatePermission never create the folder.
                    createExternalDir();
                }
                else {
                    PDGConfig.dbPath = DBContract.DATABASE_NAME;
                }
                startSdk();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UIHelper.getView(this, R.id.layout_prodigy_menu).setVisibility(View.VISIBLE);
    }

    public void onTapCloseWebview(View v) {
        UIHelper.getView(this, R.id.layout_webview_eula).setVisibility(View.GONE);
    }

    /**
     * Loads the EULA page into the embedded WebView with JavaScript enabled, then shows its
     * layout. The WebViewClient keeps link navigation inside this view instead of handing links to
     * a browser. onTapCloseWebview only hides the layout and leaves the page loaded.
     */
    public void onTapEula(View v) {
        final WebView webView = findViewById(R.id.webview_eula);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://game-terms.example/eula");

        UIHelper.getView(this, R.id.layout_webview_eula).setVisibility(View.VISIBLE);
    }

    public void onTapFacebook(View v) {
        final View loading = UIHelper.createLoading(this);
        PDGCore.instance().Facebook().doLogin("login", new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String errorMessage) {
                loading.setVisibility(View.GONE);
                PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
            }

            @Override
            public void onRequestSuccess() {
                loading.setVisibility(View.GONE);

                DawnBreak.onLoginSuccess(thisActivity());
            }
        });
    }

    /**
     * Sets the core's Google method to "login" before opening the sign-in screen. The result comes
     * back through onActivityResult under RC_SIGN_IN.
     */
    public void onTapGoogle(View v) {
        PDGCore.instance().Google().setMethod("login");

        Intent signInIntent = PDGCore.instance().Google().googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, PDGCore.instance().Google().RC_SIGN_IN);
    }

    /**
     * Opens the guest picker when the local table already holds guests; otherwise it registers a
     * new guest and logs in with it. The table is reread on every tap, so guests saved earlier are
     * found.
     */
    public void onTapGuest(View v) {
        DBHandler dbHandler = new DBHandler(this);
        guestData = DBContract.TABLE_GUEST.getData(dbHandler.getReadableDatabase());
        dbHandler.close();
        int listSize = guestData.size();

        if(listSize > 0) UIHelper.changeActivity(this, ProdigyGuestActivity.class);
        else createNewGuest();
    }

    public void onTapProdigy(View v) {
        UIHelper.changeActivity(this, ProdigyEmailActivity.class);
    }

    public void startSdk() {
        // Logs the database path chosen by the caller, then continues startup, which ends in
        // getCredentials.
        PDGLog.message("DBPath: " + PDGConfig.dbPath);

        PDGCore.instance().Country().importCountryData();
        PDGCore.instance().Google().startServices(this);
        getCredentials();
    }

    /**
     * Gives the anonymous listeners a reference to the activity, because inside them "this" is the
     * listener.
     */
    public Activity thisActivity() {
        return this;
    }
}
