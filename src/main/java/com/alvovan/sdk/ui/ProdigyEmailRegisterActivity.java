/*
 * Email registration screen: onTapOk requires all three fields to be filled and the password to
 * match its confirmation, then calls the registration service behind a loading view. On success
 * the form layout is hidden and a success layout is shown in the same activity. Its message is
 * built from a string resource and the stored "register_to" value, after which the stored
 * verification data is cleared. Failures go to PDGResponse, and back returns to the email login
 * screen.
 */
package com.alvovan.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGForm;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

public class ProdigyEmailRegisterActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        UIHelper.changeActivity(this, ProdigyEmailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_email_register);
    }

    public void onTapBack(View v){
        onBackPressed();
    }

    public void onTapOk(View v){
        EditText emailET    = findViewById(R.id.etxt_register_email);
        EditText passET     = findViewById(R.id.etxt_register_email_password);
        EditText confirmET  = findViewById(R.id.etxt_register_email_confirm);

        // The match check runs only after required passes, because && stops at the first false.
        if(PDGForm.required(emailET, passET, confirmET) && PDGForm.match(passET, confirmET)){
            final View loading  = UIHelper.createLoading(this);
            // The confirmation is sent along with the password, after the local match check.
            PDGCore.instance().Register().withEmail(emailET.getText().toString(), passET.getText().toString(), confirmET.getText().toString(), new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);
                    UIHelper.getView(thisActivity(), R.id.layout_register_email).setVisibility(View.GONE);
                    UIHelper.getView(thisActivity(), R.id.layout_register_email_success).setVisibility(View.VISIBLE);
                    // The message is the resource text, one space, then the stored "register_to"
                    // value, read before clearVerifyData runs below.
                    String success = thisActivity().getResources().getString(R.string.txt_register_email_success_1) + " " + PDGDataPref.getPrefData(thisActivity(), "register_to");
                    UIHelper.getTextView(thisActivity(), R.id.txt_register_success).setText(success);
                    PDGDataPref.clearVerifyData(thisActivity());
                }

                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                }
            });
        }
    }

    public void onTapRegisterPhone(View v){
        UIHelper.changeActivity(this, ProdigyPhoneRegisterActivity.class);
    }

    public void onTapTogglePassword(View v){
        // Each toggle button reveals or hides only its own field; other ids do nothing.
        if(v.getId() == R.id.toggle_register_email_password)
            UIHelper.toggleShowPassword(this, R.id.etxt_register_email_password);
        else if(v.getId() == R.id.toggle_register_email_confirm)
            UIHelper.toggleShowPassword(this, R.id.etxt_register_email_confirm);
    }

    public Activity thisActivity(){
        return this;
    }
}
