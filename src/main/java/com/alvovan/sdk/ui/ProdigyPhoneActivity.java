/*
 * Phone-number login screen. onTapOk checks the country and the two fields, logs in through the
 * core and reports success to DawnBreak. The other taps open the main menu, email login, phone
 * registration, or the password screen in phone mode.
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
import com.alvovan.sdk.util.PDGForm;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGResponse;

public class ProdigyPhoneActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        // Back always opens the main menu rather than returning to the previous screen.
        UIHelper.changeActivity(this, ProdigyMainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_phone);
    }

    public void onTapBack(View v) {
        onBackPressed();
    }

    public void onTapForgotPassword(View v) {
        Bundle bundle = new Bundle();
        // The "phone" extra opens the password screen in phone mode, which also checks for a
        // pending verification.
        bundle.putString("method", "phone");
        UIHelper.changeActivity(this, ProdigyPasswordActivity.class, bundle);
    }

    public void onTapLoginEmail(View v) {
        UIHelper.changeActivity(this, ProdigyEmailActivity.class);
    }

    public void onTapOk(View v) {
        TextView txt_login_phone_countryname = findViewById(R.id.txt_login_phone_countryname);
        EditText etxt_login_phone = findViewById(R.id.etxt_login_phone);
        EditText etxt_login_phone_password = findViewById(R.id.etxt_login_phone_password);

        // The checks are nested: the fields are checked only once a country is chosen, and nothing
        // is sent if either check fails.
        if(PDGForm.selected(txt_login_phone_countryname)) {
            if(PDGForm.required(etxt_login_phone, etxt_login_phone_password)) {
                String countryCode = PDGCore.instance().Country().getCountryCode(
                        txt_login_phone_countryname.getText().toString()
                );

                String phoneNumber = etxt_login_phone.getText().toString();
                String password = etxt_login_phone_password.getText().toString();

                final View loading = UIHelper.createLoading(this);
                PDGCore.instance().Login().withPhone(countryCode, phoneNumber, password, new PDGListener.CoreRequestListener() {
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

        // Runs after every tap, whether or not a request was sent. It compares the shown name with
        // the placeholder text and logs either the resolved code or a prompt.
        String countryName = UIHelper.getTextView(this, R.id.txt_login_phone_countryname).getText().toString();

        if(!countryName.equals(getResources().getString(R.string.txt_select_country)))
            PDGLog.message("CountryCode: " + PDGCore.instance().Country().getCountryCode(countryName));
        else
            PDGLog.message("Please choose your country code.");
    }

    public void onTapRegister(View v) {
        UIHelper.changeActivity(this, ProdigyPhoneRegisterActivity.class);
    }

    public void onTapSelectCountry(View v) {
        UIHelper.getCountrySelector(this, R.id.txt_login_phone_countryname, R.id.txt_login_phone_countrycode);
    }

    public void onTapTogglePassword(View v) {
        // Only the password toggle id is handled; taps from other views are ignored.
        if(v.getId() == R.id.toggle_login_phone_password)
            UIHelper.toggleShowPassword(this, R.id.etxt_login_phone_password);
    }

    /**
     * Gives the anonymous listener a reference to the activity, because inside it "this" is the
     * listener.
     */
    public Activity thisActivity() {
        return this;
    }
}
