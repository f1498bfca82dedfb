/*
 * Email login screen: onTapOk checks that email and password are filled and sends them to the
 * login service behind a loading view. On success it hands the activity to
 * DawnBreak.onLoginSuccess. The other taps use UIHelper.changeActivity to switch to the phone
 * login, registration or password screens, and back leads to the main screen.
 */
package com.alvovan.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.util.PDGForm;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

public class ProdigyEmailActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back replaces the system default and goes to the main screen instead.
        UIHelper.changeActivity(this, ProdigyMainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_email);
    }

    public void onTapBack(View v){
        onBackPressed();
    }

    public void onTapForgotPassword(View v){
        Bundle bundle = new Bundle();
        // The password screen gets "method" set to "email" in its bundle.
        bundle.putString("method", "email");
        UIHelper.changeActivity(this, ProdigyPasswordActivity.class, bundle);
    }

    public void onTapLoginPhone(View v){
        UIHelper.changeActivity(this, ProdigyPhoneActivity.class);
    }

    public void onTapOk(View v){
        EditText emailET = findViewById(R.id.etxt_login_email);
        EditText passET  = findViewById(R.id.etxt_login_email_password);
        // No request is sent unless both fields pass PDGForm.required.
        if(PDGForm.required(emailET, passET)){
            final View loading = UIHelper.createLoading(this);
            PDGCore.instance().Login().withEmail(emailET.getText().toString(), passET.getText().toString(), new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);
                    // thisActivity() gives the activity itself, since this here would be the
                    // listener.
                    DawnBreak.onLoginSuccess(thisActivity());
                }

                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                }
            });
        }
    }

    public void onTapRegister(View v){
        UIHelper.changeActivity(this, ProdigyEmailRegisterActivity.class);
    }

    public void onTapTogglePassword(View v){
        // Only the password toggle is handled; other views calling this do nothing.
        if(v.getId() == R.id.toggle_login_email_password)
            UIHelper.toggleShowPassword(this, R.id.etxt_login_email_password);
    }

    public Activity thisActivity(){
        return this;
    }
}
