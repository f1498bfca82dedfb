package com.alvovan.sdk.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGResponse;

/**
 * Activity
 *
 * DawnMainActivity class set User's Authentication and onClickListener of system button in main menu.
 * NOTE: User data is loaded when a user access token is already stored.
 */
public class DawnMainActivity extends AppCompatActivity {
    /**
     * Initialization: Get User's Authentication Token
     * --------------------------------------------------------------------------------------------
     */
    public void getCredentials() {
        // An empty string is treated as no stored credentials token.
        String credentialTokenSaved = PDGDataPref.getPrefData(this, "credentials_token");

        // Get credentials token
        if (credentialTokenSaved.equals("")) {
            // The credentials token is fetched only when none is stored; user data is loaded after
            // it either way.
            final View loader = UIHelper.createLoading(this);
            PDGCore.instance().getCredentialsToken(this, new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String error, String message) {
                    loader.setVisibility(View.GONE);
                    // On failure, a retry dialog calls getCredentials again. Each retry shows its
                    // own loader.
                    String message_text = getResources().getString(R.string.txt_network_error);
                    String ok_action_text = getResources().getString(R.string.txt_retry);
                    UIHelper.createDialog(thisActivity(), message_text, ok_action_text, new Runnable() {
                        @Override
                        public void run() {
                            getCredentials();
                        }
                    });
                }

                @Override
                public void onRequestSuccess() {
                    loader.setVisibility(View.GONE);
                    getUserData();
                }
            });
        } else {
            // Authenticate to Server
            getUserData();
        }
    }

    /**
     * Get User Data
     * --------------------------------------------------------------------------------------------
     */
    public void getUserData() {
        String userTokenSaved = PDGDataPref.getPrefData(this, "user_access_token");

        // User data is loaded only when a user access token is already stored; otherwise nothing
        // is requested.
        if (!userTokenSaved.equals("")) {
            final View loader = UIHelper.createLoading(this);
            PDGCore.instance().User().getData(new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String error, String message) {
                    loader.setVisibility(View.GONE);
                    // thisActivity() is used because inside the anonymous listener "this" is the
                    // listener, not the activity.
                    PDGResponse.handleRequestError(thisActivity(), error, message);
                }

                @Override
                public void onRequestSuccess() {
                    loader.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Initial Activity when Apps is start
     * --------------------------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape is requested before the layout is set.
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_dawn_main);

        // Initialize default setup; the database keeps its bare name until the login screen asks
        // for storage.
        PDGConfig.dbPath = DBContract.DATABASE_NAME;
        PDGCore.instance().initialize(this);
        // Billing, the login listener and Firebase are set up here, so that both the Login tap and
        // an expired session's way back find them when they reach ProdigyMainActivity.
        PDGCore.instance().setBillingContext(this);
        PDGCore.instance().setSDKListener(new PDGListener.SDKListener() {
            @Override
            public void onLoginCancelled() {
                PDGLog.message("Login cancelled.");
            }

            @Override
            public void onLoginSuccess(String token, String userId, String userName) {
                PDGLog.message("Logged in: " + userName);
            }
        });
        PDGCore.instance().setFirebaseContext(this);
        // Country data is imported after the core is initialized and before any credentials
        // request.
        PDGCore.instance().Country().importCountryData();

        // Get credentials
        getCredentials();
    }

    /**
     * Destroy MainActivity
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Login Event:
     *
     * - Open ProdigyMainActivity
     *
     * --------------------------------------------------------------------------------------------
     */
    public void onTapLogin(View v) {
        UIHelper.openActivity(this, ProdigyMainActivity.class);
    }

    /**
     * Play Game Event
     *
     * - Log the start of the game
     *
     * --------------------------------------------------------------------------------------------
     */
    public void onTapPlayGame(View v) {
        // This only writes a log line; no game is started here.
        PDGLog.message("Start Game.");
    }

    /**
     * Gives anonymous listeners a reference to the activity, where "this" would be the listener.
     */
    public Activity thisActivity() {
        return this;
    }
}
