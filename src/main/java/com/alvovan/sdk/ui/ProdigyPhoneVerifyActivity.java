/*
 * Drives the phone-code check screen. It shows the masked number stored under "register_to" and
 * wires four code boxes so focus moves forward and back as digits are typed or erased. A 60-second
 * countdown posted on the shared handler keeps the resend button disabled. OK, resend and cancel
 * call PDGCore's Verify with a loading view that each callback hides, and failures go to
 * PDGResponse.handleRequestError. The "method" extra read in onCreate decides where success and
 * back lead.
 */
package com.alvovan.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGForm;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

public class ProdigyPhoneVerifyActivity extends AppCompatActivity {
    /**
     * Holds the "method" extra: "register", "reset" and "bind" pick the back and success targets.
     * It stays empty when the activity starts without extras.
     */
    String method = "";
    // Runs the resend countdown; its pending steps are dropped in onDestroy.
    Handler handler = new Handler();

    /**
     * Moves focus to requestedEtxt whenever an edit leaves mEtxt longer than before.
     * beforeTextChanged records the old length, so typing "7" into an empty box (0 to 1) jumps
     * ahead, while a deletion does nothing.
     */
    public void addRequestFocusNext(final EditText mEtxt, final EditText requestedEtxt) {
        mEtxt.addTextChangedListener(new TextWatcher() {
            int length = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                length = mEtxt.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEtxt.length() > length) requestedEtxt.requestFocus();
            }
        });
    }

    /**
     * Focus goes back only when an edit shortens mEtxt, e.g. erasing its digit (1 to 0).
     */
    public void addRequestFocusPrevious(final EditText mEtxt, final EditText requestedEtxt) {
        mEtxt.addTextChangedListener(new TextWatcher() {
            int length = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                length = mEtxt.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEtxt.length() < length) requestedEtxt.requestFocus();
            }
        });
    }

    /**
     * Runs on create and after each successful resend; the button stays disabled until updateTimer
     * reaches 0.
     */
    void delayResend() {
        final Button btnResend = findViewById(R.id.btn_verify_resend);
        btnResend.setEnabled(false);

        updateTimer(btnResend, 60);
    }

    /**
     * Register returns to the phone register screen with verify=true, reset returns to the
     * password screen with verify=true and method=phone, and bind finishes. Any other value does
     * nothing, since super is never called.
     */
    @Override
    public void onBackPressed() {
        if (method.equals("register")) {
            Bundle bundle = new Bundle();
            bundle.putString("verify", "true");

            UIHelper.changeActivity(this, ProdigyPhoneRegisterActivity.class, bundle);
        }
        else if (method.equals("reset")) {
            Bundle bundle = new Bundle();
            bundle.putString("verify", "true");
            bundle.putString("method", "phone");

            UIHelper.changeActivity(this, ProdigyPasswordActivity.class, bundle);
        }
        else if (method.equals("bind")) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_phone_verify);

        Bundle bundle = getIntent().getExtras();
        // Without extras, method keeps its empty default; for bind the back control is hidden.
        if (bundle != null) {
            method = bundle.getString("method");

            if (method.equals("bind")) {
                UIHelper.getView(this, R.id.layout_verify_back).setVisibility(View.GONE);
            }
        }

        // Saved by PDGJsonParser.parseVerifyData and masked before display.
        String to = PDGDataPref.getPrefData(this, "register_to");

        to = UIHelper.hidePhoneNumber(to);

        UIHelper.getTextView(this, R.id.txt_verify_phone).setText(to);

        // Both steps look up views, so they must follow setContentView.
        setFocusSequence();
        delayResend();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the queued countdown step so updateTimer never touches the button of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    public void onTapBack(View view) {
        onBackPressed();
    }

    /**
     * Success only hides the loading view; the screen stays where it is.
     */
    public void onTapCancel(View view) {
        final View loading = UIHelper.createLoading(this);

        PDGCore.instance()
                .Verify()
                .cancel(new PDGListener.CoreRequestListener() {
                    @Override
                    public void onRequestFailed(String error, String message) {
                        loading.setVisibility(View.GONE);

                        PDGResponse.handleRequestError(thisActivity(), error, message);
                    }

                    @Override
                    public void onRequestSuccess() {
                        loading.setVisibility(View.GONE);
                    }
                });
    }

    public void onTapClearToken(View view) {
        PDGDataPref.clearVerifyData(this);
    }

    /**
     * PDGForm.required stops at the first empty box, so only that box gets focus and an error. The
     * code joins the boxes in order, e.g. 4, 0, 2, 1 gives "4021". After success, bind opens
     * DawnSDKActivity, register opens ProdigyPhoneActivity, and any other method opens the
     * password screen with method=reset.
     */
    public void onTapOk(View view) {
        EditText code1, code2, code3, code4;
        code1 = findViewById(R.id.etxt_verify_code_1);
        code2 = findViewById(R.id.etxt_verify_code_2);
        code3 = findViewById(R.id.etxt_verify_code_3);
        code4 = findViewById(R.id.etxt_verify_code_4);

        if (PDGForm.required(code1, code2, code3, code4)) {
            final String verificationCode = PDGForm.processVerificationCode(code1, code2, code3, code4);
            final View loading = UIHelper.createLoading(this);

            PDGCore.instance()
                    .Verify()
                    .phone(verificationCode, new PDGListener.CoreRequestListener() {
                        @Override
                        public void onRequestFailed(String error, String message){
                            loading.setVisibility(View.GONE);

                            PDGResponse.handleRequestError(thisActivity(), error, message);
                        }

                        @Override
                        public void onRequestSuccess() {
                            loading.setVisibility(View.GONE);

                            if (method.equals("bind")) {
                                UIHelper.changeActivity(thisActivity(), DawnSDKActivity.class);
                            }
                            else if (method.equals("register")) {
                                UIHelper.changeActivity(thisActivity(), ProdigyPhoneActivity.class);
                            }
                            else {
                                Bundle bundle = new Bundle();
                                bundle.putString("method", "reset");

                                UIHelper.changeActivity(thisActivity(), ProdigyPasswordActivity.class, bundle);
                            }
                        }
                    });
        }
    }

    /**
     * The countdown restarts only on success; after a failure the button keeps its enabled "(0)"
     * label.
     */
    public void onTapResend(View view) {
        final View loading = UIHelper.createLoading(this);

        PDGCore.instance()
                .Verify()
                .resend(new PDGListener.CoreRequestListener() {
                    @Override
                    public void onRequestFailed(String error, String message) {
                        loading.setVisibility(View.GONE);

                        PDGResponse.handleRequestError(thisActivity(), error, message);
                    }

                    @Override
                    public void onRequestSuccess() {
                        loading.setVisibility(View.GONE);

                        delayResend();
                    }
                });
    }

    /**
     * Wires hops 1 to 2 to 3 to 4 forward and 4 to 3 to 2 to 1 back. Box 1 has no backward watcher
     * and box 4 no forward one, so focus stops at the ends.
     */
    public void setFocusSequence() {
        EditText code1, code2, code3, code4;
        code1 = findViewById(R.id.etxt_verify_code_1);
        code2 = findViewById(R.id.etxt_verify_code_2);
        code3 = findViewById(R.id.etxt_verify_code_3);
        code4 = findViewById(R.id.etxt_verify_code_4);

        addRequestFocusNext(code1, code2);
        addRequestFocusNext(code2, code3);
        addRequestFocusNext(code3, code4);
        addRequestFocusPrevious(code4, code3);
        addRequestFocusPrevious(code3, code2);
        addRequestFocusPrevious(code2, code1);
    }

    /**
     * Inside the anonymous listeners "this" is the listener, so callbacks call this method to pass
     * the activity on.
     */
    public Activity thisActivity() {
        return this;
    }

    /**
     * Shows the remaining seconds, then reposts itself one second later with one less. From 60 the
     * label counts down to 0 over 60 seconds, and the button is enabled only at 0.
     */
    void updateTimer(final Button button, final int seconds) {
        button.setText("Re-Send Code (" + seconds + ")");

        if (seconds != 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTimer(button, seconds - 1);
                }
            }, 1000);
        } else {
            button.setEnabled(true);
        }
    }
}
