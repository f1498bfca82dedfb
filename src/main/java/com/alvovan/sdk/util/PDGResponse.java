/*
 * Turns a failed request's code and body into a dialog. The body is parsed with PDGJsonParser,
 * known server messages are reworded, and the status code picks the dialog. On a 401 other than
 * wrong credentials, the token is cleared and OK returns to the main screen.
 */
package com.alvovan.sdk.util;

import android.app.Activity;

import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.ui.ProdigyMainActivity;
import com.alvovan.sdk.ui.UIHelper;

public class PDGResponse {

    public static void handleRequestError(final Activity root, String errorCode, String error) {
        final PDGJsonParser parser = new PDGJsonParser(root);
        parser.parseError(error);

        String errorMessage = parser.getMessage();

        if (errorMessage.equals("Unauthenticated.")) {
            errorMessage = "Your session has expired.";
        }
        else if (errorMessage.equals("The user credentials were incorrect.")) {
            errorMessage = "Wrong email/phone number or password.";
        }
        else if (errorMessage.equals("The given data was invalid.")) {
            errorMessage = parser.getErrors();
        }

        // A non-empty field error wins over any message, e.g. errors {"phone":["Taken"]} shows
        // "Taken".
        if (!parser.getErrors().equals("")) {
            errorMessage = parser.getErrors();
        }

        if (errorCode.equals("401")) {
            if (errorMessage.equals("Wrong email/phone number or password.")) {
                UIHelper.createDialog(root, errorMessage, "Ok");
            } else {
                PDGDataPref.clearToken(root);

                UIHelper.createDialog(root, errorMessage, "Ok", new Runnable() {
                    @Override
                    public void run() {
                        PDGDataPref.setPreferences(root, "credentials_token", "");

                        UIHelper.changeActivity(root, ProdigyMainActivity.class);
                    }
                });
            }
        } else if (errorCode.equals("408")) {
            UIHelper.createDialog(root, "Request Timed out.", "Ok");
        } else if (errorCode.equals("422")) {
            UIHelper.createDialog(root, errorMessage, "Ok");
        } else if (errorCode.equals("500")) {
            UIHelper.createDialog(root, errorMessage, "Ok", new Runnable() {
                @Override
                public void run() {
                }
            });
        } else if (errorCode.equals("503")) {
            UIHelper.createDialog(root, errorMessage, "Ok");
        }

        else if (errorCode.equals("facebook")) {
            if (!error.equals("Cancelled.")) {
                UIHelper.createDialog(root, error, "Ok");
            }
        } else if (errorCode.equals("google")) {
            UIHelper.createDialog(root, error, "Ok");
        } else if (errorCode.equals("json")) {
            UIHelper.createDialog(root, error, "Ok");
        }
    }
}
