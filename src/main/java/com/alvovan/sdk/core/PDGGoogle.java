/*
 * Runs Google Sign-In and passes the resulting ID token to the backend under MAIN_URL. Setup comes
 * first: startServices(Context) builds the GoogleSignInClient, while startServices(listener)
 * builds a GoogleApiClient that forwards connection events to the listener and that connect and
 * disconnect then drive. Sign-in results come back through one of two handleSignInResult
 * overloads. The Task form uses the method field, set by setMethod, to choose between bind and
 * processLogin, while the GoogleSignInResult form always logs in. Successful backend calls pass
 * the listener on to PDGCore's user-data fetch.
 */
package com.alvovan.sdk.core;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGConfig;
import com.alvovan.sdk.util.PDGJsonParser;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGRequest;

import java.util.HashMap;

public class PDGGoogle extends PDGConfig {

    private Context context;
    /**
     * Request code for sign-in results; RC_SIGN_IN holds the same 10001, so a result's request
     * code can be compared against either one.
     */
    private int googleRequestCode = 10001;

    public int RC_SIGN_IN = 10001;
    private GoogleApiClient googleApiClient;
    public GoogleSignInClient googleSignInClient;
    /**
     * Empty by default, which sends Task results to processLogin; the value "bind" sends them to
     * bind instead.
     */
    public String method = "";

    public PDGGoogle(Context context) {
        this.context = context;
    }

    /**
     * Links the Google ID token to the current account with a POST carrying a PATCH override and
     * the bearer token from user_access_token. On success the user is refreshed through PDGCore,
     * which then answers the listener.
     */
    public void bind(String id, final PDGListener.CoreRequestListener listener){

        String url = MAIN_URL + "/api/me/google";
        String access_token = "Bearer " + PDGDataPref.getPrefData(context, "user_access_token");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", id);
        params.put("_method", "patch");

        PDGRequest pdgRequest = new PDGRequest("post", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String status) {
                listener.onRequestFailed(errorCode, status);
            }

            @Override
            public void onRequestSuccess(String output) {
                PDGCore.instance().User().getData(listener);
            }
        });

        pdgRequest.setHeader(access_token);
        pdgRequest.execute();

    }

    /**
     * Needs startServices(listener) to have run first, since only that overload creates
     * googleApiClient; disconnect has the same requirement.
     */
    public void connect() {
        googleApiClient.connect();
    }

    public void disconnect() {
        googleApiClient.disconnect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public int getGoogleRequestCode() {
        return googleRequestCode;
    }

    /**
     * Legacy result path: on success it always signs in with the account's ID token, whatever
     * method holds, and on failure it reports a fixed "google" error.
     */
    public void handleSignInResult(GoogleSignInResult result, final PDGListener.CoreRequestListener listener) {

        Status status = result.getStatus();

        PDGLog.message("handleSignInResult: " + result.isSuccess());
        PDGLog.message("Status: " + status.toString() + "\nStatus Code: " +
                status.getStatusCode() + "\nStatus Message: " + status.getStatusMessage());

        if (result.isSuccess()) {

            GoogleSignInAccount account = result.getSignInAccount();

            PDGLog.message("ID: " + account.getId()
                    + "\nDisplay Name: " + account.getDisplayName() + "\nEmail: " + account.getEmail());

            processLogin(account.getIdToken(), listener);

        } else {
            //Sign in failed
            listener.onRequestFailed("google", "Sign in failed.");
        }

    }

    public void handleSignInResult(Task<GoogleSignInAccount> task, final PDGListener.CoreRequestListener listener) {

        try {

            // getResult with ApiException.class throws that exception when sign-in failed, so only
            // a completed account reaches the lines below.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            PDGLog.message("ID: " + account.getId()
                    + "\nDisplay Name: " + account.getDisplayName() + "\nEmail: " + account.getEmail());

            if (method.equals("bind")){
                bind(account.getIdToken(), listener);
            } else {
                processLogin(account.getIdToken(), listener);
            }

        } catch (ApiException e) {

            PDGLog.message("signInResult:failed code = " + e.getStatusCode());

            e.printStackTrace();

            // The numeric status code is turned into the string error code, and the exception
            // message becomes the status.
            listener.onRequestFailed(String.valueOf(e.getStatusCode()), e.getMessage());

        }

    }

    /**
     * Signs in with the Google ID token and sends the authorization preference as the header
     * without a Bearer prefix. When parseUserToken returns true the user data is fetched with the
     * "G" tag; otherwise the parser's error code and message are reported.
     */
    public void processLogin(String id, final PDGListener.CoreRequestListener listener){

        String url = MAIN_URL + "/api/login/google";
        String access_token = PDGDataPref.getPrefData(context, "authorization");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", id);

        PDGRequest pdgRequest = new PDGRequest("post", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String status) {
                listener.onRequestFailed(errorCode, status);
            }

            @Override
            public void onRequestSuccess(String output) {

                PDGJsonParser jsonParser = new PDGJsonParser(context);
                if (jsonParser.parseUserToken(output)){

                    PDGCore.instance().User().getData("G", listener);

                } else {

                    listener.onRequestFailed(jsonParser.getErrorCode(), jsonParser.getMessage());

                }

            }
        });

        pdgRequest.setHeader(access_token);
        pdgRequest.execute();

    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void startServices(Context context) {

        // Requesting the ID token is what lets getIdToken return the value sent to the backend,
        // and the games scope is requested alongside email.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .build();

        // Only googleSignInClient is set here and googleApiClient stays unset, so connect and
        // disconnect need the other overload.
        googleSignInClient = GoogleSignIn.getClient(context, options);

    }

    public void startServices(final PDGListener.GoogleServiceListener listener) {

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .build();

        // The client forwards its connection callbacks to the listener, and on failure it passes
        // on the error code and message from ConnectionResult.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        listener.onConnected();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        listener.onConnectionSuspended();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        listener.onConnectionFailed(connectionResult.getErrorCode(), connectionResult.getErrorMessage());
                    }
                })
                .build();

    }

    /**
     * Removes the Google link with a POST carrying a delete override and names it by the stored
     * user_google_auth_id. Success is reported straight to the listener.
     */
    public void unbind(final PDGListener.CoreRequestListener listener){

        String url = MAIN_URL + "/api/me/google";
        String access_token = "Bearer " + PDGDataPref.getPrefData(context, "user_access_token");
        String auth_id = PDGDataPref.getPrefData(context, "user_google_auth_id");

        HashMap<String, String> params = new HashMap<>();
        params.put("auth_id", auth_id);
        params.put("_method", "delete");

        PDGRequest pdgRequest = new PDGRequest("post", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String status) {
                listener.onRequestFailed(errorCode, status);
            }

            @Override
            public void onRequestSuccess(String output) {
                listener.onRequestSuccess();
            }
        });

        pdgRequest.setHeader(access_token);
        pdgRequest.execute();

    }

}
