/*
 * Lets a user bind their account to an email address or a phone number. The tap handlers switch
 * between the two form panels. The OK handler dispatches by button id to doBindEmail or
 * doBindPhone. Each one validates its fields with PDGForm, shows a loading view and sends the
 * request through PDGCore's User module. An email bind that succeeds swaps to a success panel and
 * clears the stored verification data. A phone bind that succeeds moves on to
 * ProdigyPhoneVerifyActivity. Failures hide the loading view and hand the error tag and message to
 * PDGResponse.
 */
package com.alvovan.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGForm;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

public class DawnBindActivity extends AppCompatActivity {

    /**
     * Function to handle email bind button behaviour.
     */
    public void doBindEmail() {
        EditText email = findViewById(R.id.etxt_bind_email);
        EditText password = findViewById(R.id.etxt_bind_email_password);
        EditText passwordConfirm = findViewById(R.id.etxt_bind_email_confirm);

        // No request is sent unless all three fields pass PDGForm.required and the two password
        // fields match.
        if (PDGForm.required(email, password, passwordConfirm)) {
            if (PDGForm.match(password, passwordConfirm)) {
                // Initialize loading screen.
                final View loadingView = UIHelper.createLoading(this);
                // The confirmation password is sent along with the password.
                PDGCore.instance().User().bindEmail(
                        email.getText().toString(),
                        password.getText().toString(),
                        passwordConfirm.getText().toString(),
                        new PDGListener.CoreRequestListener() {
                    @Override
                    public void onRequestSuccess() {
                        // Disable loading screen.
                        loadingView.setVisibility(View.GONE);

                        // Change view with success info.
                        UIHelper.getView(thisActivity(), R.id.layout_bind_email).setVisibility(View.GONE);
                        // After success the email form is hidden and the success panel is shown in
                        // its place.
                        UIHelper.getView(thisActivity(), R.id.layout_bind_email_success).setVisibility(View.VISIBLE);

                        String txtTo = thisActivity().getResources().getString(R.string.txt_register_email_success_1);
                        // The message is the success string followed by a space and the stored
                        // "register_to" preference value.
                        String successMsg = txtTo + " " + PDGDataPref.getPrefData(thisActivity(), "register_to");
                        UIHelper.getTextView(thisActivity(), R.id.txt_bind_success).setText(successMsg);

                        // Clear the verification data.
                        PDGDataPref.clearVerifyData(thisActivity());
                    }

                    @Override
                    public void onRequestFailed(String resTag, String resMsg) {
                        // Disable loading screen.
                        loadingView.setVisibility(View.GONE);

                        // Popup error message.
                        PDGResponse.handleRequestError(thisActivity(), resTag, resMsg);
                    }
                });
            }
        }
    }

    /**
     * Function to handle phone bind button.
     */
    public void doBindPhone() {
        TextView countryName = findViewById(R.id.txt_bind_phone_countryname);
        EditText phone = findViewById(R.id.etxt_bind_phone);
        EditText password = findViewById(R.id.etxt_bind_phone_password);
        EditText passwordConfirm = findViewById(R.id.etxt_bind_phone_confirm);

        // The country must be selected before the phone and password fields are checked.
        if (PDGForm.selected(countryName)) {
            if (PDGForm.required(phone, password, passwordConfirm)) {
                if (PDGForm.match(password, passwordConfirm)) {
                    // The country name shown on screen is the key used to look up the country code
                    // that is sent.
                    String countryCode = PDGCore.instance().Country().getCountryCode(countryName.getText().toString());

                    // Initialize loading screen.
                    final View loadingView = UIHelper.createLoading(this);
                    PDGCore.instance().User().bindPhone(
                            countryCode,
                            phone.getText().toString(),
                            password.getText().toString(),
                            passwordConfirm.getText().toString(),
                            new PDGListener.CoreRequestListener() {
                        @Override
                        public void onRequestSuccess() {
                            // Disable loading screen.
                            loadingView.setVisibility(View.GONE);

                            // Continue to phone verify activity.
                            Bundle args = new Bundle();
                            // Binding by phone is not finished here; the verify screen continues
                            // it and receives "method" set to "bind".
                            args.putString("method", "bind");

                            UIHelper.changeActivity(thisActivity(), ProdigyPhoneVerifyActivity.class, args);
                        }

                        @Override
                        public void onRequestFailed(String resTag, String resMsg) {
                            // Disable loading screen.
                            loadingView.setVisibility(View.GONE);

                            // Popup error message.
                            PDGResponse.handleRequestError(thisActivity(), resTag, resMsg);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, and onTapClose routes through here as well.
        finish();
    }

    /**
     * Default activity lifecycle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dawn_bind);
    }

    /**
     * Button OnClick methods.
     */
    public void onTapBindEmail(View v) {
        UIHelper.getView(this, R.id.layout_bind_email).setVisibility(View.VISIBLE);
        UIHelper.getView(this, R.id.layout_bind_phone).setVisibility(View.GONE);
    }

    public void onTapBindPhone(View v) {
        UIHelper.getView(this, R.id.layout_bind_email).setVisibility(View.GONE);
        UIHelper.getView(this, R.id.layout_bind_phone).setVisibility(View.VISIBLE);
    }

    public void onTapClose(View v) {
        onBackPressed();
    }

    public void onTapOk(View v) {
        // Both OK buttons share this handler and are told apart by view id; any other id does
        // nothing.
        if (v.getId() == R.id.btn_bind_ok_email) {
            doBindEmail();
        } else if (v.getId() == R.id.btn_bind_ok_phone) {
            doBindPhone();
        }
    }

    public void onTapSelectCountry(View v) {
        // The selector is given both the country name and country code views to fill.
        UIHelper.getCountrySelector(this, R.id.txt_bind_phone_countryname, R.id.txt_bind_phone_countrycode);
    }

    public void onTapTogglePassword(View v) {
        // Each toggle button maps to exactly one password field.
        if (v.getId() == R.id.toggle_bind_email_password) {
            UIHelper.toggleShowPassword(this, R.id.etxt_bind_email_password);
        } else if (v.getId() == R.id.toggle_bind_email_confirm) {
            UIHelper.toggleShowPassword(this, R.id.etxt_bind_email_confirm);
        } else if (v.getId() == R.id.toggle_bind_phone_password) {
            UIHelper.toggleShowPassword(this, R.id.etxt_bind_phone_password);
        } else if (v.getId() == R.id.toggle_bind_phone_confirm) {
            UIHelper.toggleShowPassword(this, R.id.etxt_bind_phone_confirm);
        }
    }

    /**
     * Function to return this activity.
     */
    public Activity thisActivity() {
        // Inside the anonymous listeners `this` refers to the listener, so the callbacks call this
        // method to reach the activity.
        return this;
    }
}
