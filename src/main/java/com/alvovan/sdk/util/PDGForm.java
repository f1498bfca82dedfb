/*
 * Validates form fields and assembles the verification code. A failing check focuses the field at
 * fault and sets an error on it, except the spinner check, which only returns false.
 */
package com.alvovan.sdk.util;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class PDGForm {

    public static void clearError(EditText... etxt) {
        for (EditText editText : etxt) {
            editText.setError(null);
        }
    }

    public static boolean match(EditText etxtPassword, EditText etxtConfirmPassword) {
        boolean valid = true;

        if (!etxtPassword.getText().toString().equals(etxtConfirmPassword.getText().toString())) {
            valid = false;
            etxtConfirmPassword.requestFocus();
            etxtConfirmPassword.setError("Password and confirm password must match.");
        }

        return valid;
    }

    /**
     * Joins field text in argument order, e.g. boxes holding 1, 2, 3, 4 give "1234"; with no
     * fields the result is empty.
     */
    public static String processVerificationCode(EditText... etxt) {
        String verificationCode = "";

        for (EditText editText : etxt) {
            verificationCode += editText.getText().toString();
        }

        return verificationCode;
    }

    /**
     * Stops at the first empty field, so only one field is focused and marked at a time; any
     * non-empty text, even spaces, passes.
     */
    public static boolean required(EditText... etxt) {
        boolean valid = true;

        for (EditText editText : etxt) {
            if (editText.getText().toString().length() == 0) {
                valid = false;
                editText.requestFocus();
                editText.setError("This field is required.");

                break;
            }
        }

        return valid;
    }

    public static boolean selected(Spinner spinner) {
        boolean valid = true;

        // An item id of 0 counts as nothing chosen.
        if (spinner.getSelectedItemId() == 0) {
            valid = false;
        }

        return valid;
    }

    public static boolean selected(TextView txtView) {
        boolean valid = true;

        // Text equal to the placeholder label fails and puts an error on the view.
        if (txtView.getText().equals("Select Country")) {
            valid = false;
            txtView.setError("Please select your country.");
        }

        return valid;
    }
}
