/*
 * Phone-number registration screen. onTapOk needs a chosen country, three filled fields and
 * matching passwords before it registers through the core. On success it opens phone verification
 * in "register" mode. onCreate first looks for a pending verification from an earlier
 * registration. A launch without extras then goes straight back to verification until the stored
 * expiry passes, and an expired entry is cleared so the form can be used.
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

public class ProdigyPhoneRegisterActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        // Back returns to phone login.
        UIHelper.changeActivity(this, ProdigyPhoneActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_phone_register);

        String tokenExpires = PDGDataPref.getPrefData(this, "verify_expired_in");

        // Any extras skip this check; only a plain launch with a stored expiry is tested. An
        // expired token clears the verification data and leaves the form open, and a valid one
        // jumps to verification.
        if(getIntent().getExtras() == null && !tokenExpires.equals("")) {
            if (PDGCore.instance().isTokenExpires(tokenExpires)) {
                PDGDataPref.clearVerifyData(this);
            } else {
                Bundle bundle = new Bundle();
                // Uses the same "register" method that a successful onTapOk passes, so
                // verification resumes the registration flow.
                bundle.putString("method", "register");
                UIHelper.changeActivity(this, ProdigyPhoneVerifyActivity.class, bundle);
            }
        }
    }

    public void onTapBack(View v) {
        onBackPressed();
    }

    public void onTapOk(View v) {
        TextView txt_register_phone_countryname = findViewById(R.id.txt_register_phone_countryname);
        EditText etxt_register_phone = findViewById(R.id.etxt_register_phone);
        EditText etxt_register_phone_password = findViewById(R.id.etxt_register_phone_password);
        EditText etxt_register_phone_confirm = findViewById(R.id.etxt_register_phone_confirm);

        // Each check runs only when the one before it passes: first a country is chosen, then all
        // three fields are filled, then the password and confirmation match.
        if(PDGForm.selected(txt_register_phone_countryname)) {
            if(PDGForm.required(etxt_register_phone, etxt_register_phone_password,
                    etxt_register_phone_confirm)) {
                if(PDGForm.match(etxt_register_phone_password, etxt_register_phone_confirm)) {
                    String countryCode = PDGCore.instance().Country().getCountryCode(
                            txt_register_phone_countryname.getText().toString()
                    );

                    String phoneNumber = etxt_register_phone.getText().toString();
                    String password = etxt_register_phone_password.getText().toString();
                    String confirm = etxt_register_phone_confirm.getText().toString();

                    final View loading = UIHelper.createLoading(this);
                    // Sends both the password and the confirmation, even though they have already
                    // been matched here.
                    PDGCore.instance().Register().withPhone(countryCode, phoneNumber, password,
                            confirm, new PDGListener.CoreRequestListener() {
                        @Override
                        public void onRequestFailed(String errorCode, String errorMessage) {
                            loading.setVisibility(View.GONE);
                            PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                        }

                        @Override
                        public void onRequestSuccess() {
                            loading.setVisibility(View.GONE);
                            Bundle bundle = new Bundle();
                            // Passes "register" as the method, the same value onCreate uses when
                            // it redirects a pending verification.
                            bundle.putString("method", "register");
                            UIHelper.changeActivity(thisActivity(), ProdigyPhoneVerifyActivity.class, bundle);
                        }
                    });
                }
            }
        }
    }

    public void onTapRegisterEmail(View v) {
        UIHelper.changeActivity(this, ProdigyEmailRegisterActivity.class);
    }

    public void onTapSelectCountry(View v) {
        UIHelper.getCountrySelector(this, R.id.txt_register_phone_countryname, R.id.txt_register_phone_countrycode);
    }

    public void onTapTogglePassword(View v) {
        // The tapped view's id decides which field to toggle, so one handler serves both the
        // password and the confirmation toggle.
        if(v.getId() == R.id.toggle_register_phone_password) {
            UIHelper.toggleShowPassword(this, R.id.etxt_register_phone_password);
        }
        else if(v.getId() == R.id.toggle_register_phone_confirm) {
            UIHelper.toggleShowPassword(this, R.id.etxt_register_phone_confirm);
        }
    }

    /**
     * Gives the anonymous listener a reference to the activity, because inside it "this" is the
     * listener.
     */
    public Activity thisActivity() {
        return this;
    }
}
