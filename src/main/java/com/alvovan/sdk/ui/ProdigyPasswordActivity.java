/*
 * Runs the forgot-password flow in three modes, chosen by the "method" extra. Email mode requests
 * a reset for an address and shows a success message. Phone mode sends the number and moves on to
 * phone verification. Reset mode submits the new password and returns to phone login. onCreate
 * shows the matching layout and stores the mode in a field that onTapOk and onBackPressed switch
 * on. In phone mode, an unexpired stored verification token skips straight to verification, and an
 * expired one is cleared.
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

public class ProdigyPasswordActivity extends AppCompatActivity {
    /**
     * Mode taken from the launching intent. It stays empty when the activity starts without
     * extras, and then onTapOk and Back do nothing.
     */
    String method = "";

    /**
     * Runs only when a verification expiry is stored and the screen was not opened by Back from
     * verification (the "verify" extra). An expired token clears the verification data. An
     * unexpired one goes straight to verification in "reset" mode.
     */
    public void checkTokenExpire(Bundle bundle) {
        String tokenExpires = PDGDataPref.getPrefData(this, "verify_expired_in");

        if(bundle.getString("verify") == null && !tokenExpires.equals("")) {
            if (PDGCore.instance().isTokenExpires(tokenExpires)) {
                PDGDataPref.clearVerifyData(this);
            } else {
                Bundle newBundle = new Bundle();
                newBundle.putString("method", "reset");
                UIHelper.changeActivity(this, ProdigyPhoneVerifyActivity.class, newBundle);
            }
        }
    }

    /**
     * Sends the new password and its confirmation once both fields are filled. On success the user
     * lands on phone login to sign in with the new password. Only presence is checked here; both
     * values go to the core exactly as typed.
     */
    public void doResetPassword() {
        EditText etxt_reset_password = findViewById(R.id.etxt_reset_password);
        EditText etxt_reset_confirm = findViewById(R.id.etxt_reset_confirm);

        if(PDGForm.required(etxt_reset_password, etxt_reset_confirm)) {
            String newPassword = etxt_reset_password.getText().toString();
            String newConfirm = etxt_reset_confirm.getText().toString();

            final View loading = UIHelper.createLoading(this);
            PDGCore.instance().User().confirmResetPasswordPhone(newPassword, newConfirm, new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                }

                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);
                    UIHelper.changeActivity(thisActivity(), ProdigyPhoneActivity.class);
                }
            });
        }
    }

    /**
     * Requests a reset for the typed email. On success the form is swapped for the success layout.
     * Its message is the localized prefix, a space and the "register_to" value read from
     * preferences at that moment. Stored verification data is cleared afterwards.
     */
    public void doResetPasswordEmail() {
        EditText etxt_reset_password_email = findViewById(R.id.etxt_reset_password_email);

        if(PDGForm.required(etxt_reset_password_email)) {
            String email = etxt_reset_password_email.getText().toString();

            final View loading = UIHelper.createLoading(this);
            PDGCore.instance().User().resetPasswordEmail(email, new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                }

                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);

                    UIHelper.getView(thisActivity(), R.id.layout_reset_password_main).setVisibility(View.GONE);
                    UIHelper.getView(thisActivity(), R.id.layout_reset_password_success).setVisibility(View.VISIBLE);

                    String registerTo = getResources().getString(R.string.txt_reset_password_email_1);
                    registerTo += " " + PDGDataPref.getPrefData(thisActivity(), "register_to");
                    UIHelper.getTextView(thisActivity(), R.id.txt_reset_password_message).setText(registerTo);
                    PDGDataPref.clearVerifyData(thisActivity());
                }
            });
        }
    }

    /**
     * The number field is checked only after a country is chosen. The displayed country name is
     * turned into a code through the core's country data.
     */
    public void doResetPasswordPhone() {
        TextView txt_reset_password_countryname = findViewById(R.id.txt_reset_password_countryname);
        EditText etxt_reset_password_phone = findViewById(R.id.etxt_reset_password_phone);

        if(PDGForm.selected(txt_reset_password_countryname)) {
            if(PDGForm.required(etxt_reset_password_phone)) {
                String countryCode = PDGCore.instance().Country().getCountryCode(
                        txt_reset_password_countryname.getText().toString()
                );

                String phoneNumber = etxt_reset_password_phone.getText().toString();

                final View loading = UIHelper.createLoading(this);
                PDGCore.instance().User().resetPasswordPhone(countryCode, phoneNumber, new PDGListener.CoreRequestListener() {
                    @Override
                    public void onRequestFailed(String errorCode, String errorMessage) {
                        loading.setVisibility(View.GONE);
                        PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                    }

                    @Override
                    public void onRequestSuccess() {
                        loading.setVisibility(View.GONE);
                        Bundle bundle = new Bundle();
                        // Forwards the method field, which on this path is always "phone", since
                        // onTapOk calls this method only in phone mode.
                        bundle.putString("method", method);
                        UIHelper.changeActivity(thisActivity(), ProdigyPhoneVerifyActivity.class, bundle);
                    }
                });
            }
        }
    }

    /**
     * Back goes to the email or phone login screen that matches the mode. In reset mode, or with
     * no mode, it does nothing and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        switch(method) {
            case "email":
                UIHelper.changeActivity(this, ProdigyEmailActivity.class);
                break;

            case "phone":
                UIHelper.changeActivity(this, ProdigyPhoneActivity.class);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_password);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // A bundle without a known method leaves every mode layout hidden.
            method = bundle.getString("method");

            if(method != null) {
                switch(method) {
                    case "email":
                        UIHelper.getView(this, R.id.layout_password_email).setVisibility(View.VISIBLE);
                        break;

                    case "phone":
                        UIHelper.getView(this, R.id.layout_password_phone).setVisibility(View.VISIBLE);
                        // The expiry check runs only in phone mode and after the layout is shown,
                        // so a pending verification can redirect before the user types anything.
                        checkTokenExpire(bundle);
                        break;

                    case "reset":
                        UIHelper.getView(this, R.id.layout_password_reset).setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Uses the same mode-based navigation as the hardware Back key.
     */
    public void onTapBack(View v) {
        onBackPressed();
    }

    public void onTapOk(View v) {
        switch(method) {
            case "email":
                doResetPasswordEmail();
                break;

            case "phone":
                doResetPasswordPhone();
                break;

            case "reset":
                doResetPassword();
                break;

            default:
                break;
        }
    }

    public void onTapSelectCountry(View v) {
        // Fills both the country name and code views; doResetPasswordPhone reads only the name.
        UIHelper.getCountrySelector(this, R.id.txt_reset_password_countryname, R.id.txt_reset_password_countrycode);
    }

    public void onTapTogglePassword(View v) {
        // The tapped view's id decides which field to toggle, so one handler serves both toggle
        // buttons.
        if(v.getId() == R.id.toggle_reset_password){
            UIHelper.toggleShowPassword(this, R.id.etxt_reset_password);
        }
        else if(v.getId() == R.id.toggle_reset_confirm) {
            UIHelper.toggleShowPassword(this, R.id.etxt_reset_confirm);
        }
    }

    /**
     * Gives the anonymous listeners a reference to the activity.
     */
    public Activity thisActivity() {
        return this;
    }
}
