/*
 * Shows the signed-in user's profile, lets them edit single fields, and binds or unbinds Facebook
 * and Google. onCreateView inflates rootView, which every other method reads. It then routes
 * button clicks to onClick, hides the edit buttons for guests, and fills the screen from stored
 * preferences through updateUI, updateUIFacebook and updateUIGoogle. Each server call shows a
 * loader and hides it in both callbacks before redrawing from preferences, so the screen shows
 * whatever is stored once the call ends. Google sign-in returns through onActivityResult, which
 * also forwards Facebook request codes to the Facebook callback manager.
 */
package com.alvovan.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGResponse;

public class DawnProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Root of the inflated profile layout, set in onCreateView and set to null in onDestroy; every
     * text field, button and image is looked up through it.
     */
    View rootView;

    /**
     * Update User's Data
     * ----------------------------------------------------------------------------------------
     */
    public void doUpdateData() {
        // Sends all four fields in one update, phone included, even though this fragment wires no
        // edit button for the phone field.
        EditText etxt_profile_email = rootView.findViewById(R.id.etxt_profile_email);
        EditText etxt_profile_phone = rootView.findViewById(R.id.etxt_profile_phone);
        EditText etxt_profile_name = rootView.findViewById(R.id.etxt_profile_name);
        EditText etxt_profile_birthday = rootView.findViewById(R.id.etxt_profile_birthday);

        // The loader is hidden in both callbacks, so it goes away whether the update succeeds or
        // fails.
        final View loader = UIHelper.createLoading(getActivity());

        PDGCore.instance().User().update(
                etxt_profile_email.getText().toString(),
                etxt_profile_phone.getText().toString(),
                etxt_profile_name.getText().toString(),
                etxt_profile_birthday.getText().toString(),
                new PDGListener.CoreRequestListener() {
                    @Override
                    public void onRequestFailed(String error, String message) {
                        loader.setVisibility(View.GONE);
                        PDGResponse.handleRequestError(thisFragment().getActivity(), error, message);
                        // Both outcomes refill the fields from stored preferences, so after a
                        // rejected update the fields show what is stored rather than what was
                        // typed.
                        updateUI();
                    }

                    @Override
                    public void onRequestSuccess() {
                        loader.setVisibility(View.GONE);
                        updateUI();
                    }
                });
    }

    /**
     * Set Editable text field when edit button is pressed
     * ----------------------------------------------------------------------------------------
     */
    public void setEditable(View v, int resId, String type) {
        Button btn_edit = (Button)  v;
        // The button passed in is the clicked edit button, and resId is the field it controls.
        EditText etxt_edit = rootView.findViewById(resId);

        // The field's enabled state gives the click its meaning. An enabled field is in edit mode,
        // so this click confirms and sends the text; a disabled one is entering edit mode.
        // Example: a first click on the disabled email field shows the confirm image and enables
        // it. A second click restores the edit image, sends the text through updateData as type
        // "email", and disables the field again.
        if (etxt_edit.isEnabled()) {
            btn_edit.setBackgroundResource(R.drawable.btn_dawn_edit);
            updateData(type, etxt_edit);
        } else {
            btn_edit.setBackgroundResource(R.drawable.btn_dawn_confirm);
        }

        // The flip happens after the branch, which must read the state as it was before the click.
        // A disabled field cannot take focus, so focus is asked for once it is enabled.
        etxt_edit.setEnabled(!etxt_edit.isEnabled());
        if (etxt_edit.isEnabled()) etxt_edit.requestFocus();
    }

    /**
     * onClick Listener
     * ----------------------------------------------------------------------------------------
     */
    @Override
    public void onClick(View v) {
        // Profile Edit: Email
        PDGLog.message("onClick");
        // Each check compares the clicked view's id with one button, so a click runs only the
        // branch for its own button.
        if (v.getId() == R.id.btn_profile_edit_email) {
            // The type string names the field for User().update; the name and birthday branches
            // below follow the same pattern.
            setEditable(v, R.id.etxt_profile_email, "email");
        }

        // Profile Edit: Name
        if (v.getId() == R.id.btn_profile_edit_name) {
            setEditable(v, R.id.etxt_profile_name, "name");
        }

        // Profile Edit: Birthday
        if (v.getId() == R.id.btn_profile_edit_birthday) {
            setEditable(v, R.id.etxt_profile_birthday, "birthday");
        }

        // Facebook: Bind when not yet bound, unbind when bound
        if (v.getId() == R.id.toggle_profile_facebook) {
            // Binding starts when no Facebook email is stored; a click while bound unbinds.
            if (PDGDataPref.getPrefData(getActivity(), "user_facebook_email").equals("")) {
                bindFacebook();
            } else {
                unbindFacebook();
            }
        }

        // Google: Bind when not yet bound, unbind when bound
        if (v.getId() == R.id.toggle_profile_google) {
            // Same rule as Facebook: an empty stored Google email means not bound, so the click
            // binds; otherwise it unbinds.
            if (PDGDataPref.getPrefData(getActivity(), "user_google_email").equals("")) {
                bindGoogle();
            } else {
                unbindGoogle();
            }
        }

        // Direct to bind guest
        if (v.getId() == R.id.btn_profile_bind_guest) {
            // Only a guest is moved to DawnBindActivity; for any other user this button does
            // nothing here.
            if (PDGCore.instance().User().isGuest()) {
                UIHelper.changeActivity(getActivity(), DawnBindActivity.class);
            }
        }
    }

    /**
     * Check if user is guest
     * ----------------------------------------------------------------------------------------
     */
    public void checkGuest() {
        // Guests lose the email, name and birthday edit buttons, so setEditable can never enable
        // those fields for them.
        if (PDGCore.instance().User().isGuest()) {
            Button btn_profile_edit_email = rootView.findViewById(R.id.btn_profile_edit_email);
            Button btn_profile_edit_name = rootView.findViewById(R.id.btn_profile_edit_name);
            Button btn_profile_edit_birthday = rootView.findViewById(R.id.btn_profile_edit_birthday);

            btn_profile_edit_email.setVisibility(View.GONE);
            btn_profile_edit_name.setVisibility(View.GONE);
            btn_profile_edit_birthday.setVisibility(View.GONE);
        }
    }

    /**
     * Set Listener to the buttons
     * ----------------------------------------------------------------------------------------
     */
    public void setBtnListener() {
        // Set onClick function of the button
        Button btn_profile_edit_email = rootView.findViewById(R.id.btn_profile_edit_email);
        // The fragment itself listens to all six buttons, and onClick tells them apart by view id.
        btn_profile_edit_email.setOnClickListener(this);

        Button btn_profile_edit_name = rootView.findViewById(R.id.btn_profile_edit_name);
        btn_profile_edit_name.setOnClickListener(this);

        Button btn_profile_edit_birthday = rootView.findViewById(R.id.btn_profile_edit_birthday);
        btn_profile_edit_birthday.setOnClickListener(this);

        Button btn_profile_bind_guest = rootView.findViewById(R.id.btn_profile_bind_guest);
        btn_profile_bind_guest.setOnClickListener(this);

        Button btn_profile_facebook = rootView.findViewById(R.id.toggle_profile_facebook);
        btn_profile_facebook.setOnClickListener(this);

        Button btn_profile_google = rootView.findViewById(R.id.toggle_profile_google);
        btn_profile_google.setOnClickListener(this);
    }

    /**
     * Update UI using stored data.
     * ----------------------------------------------------------------------------------------
     */
    public void updateUI() {
        // The id field is filled from preferences like the others, but no button here makes it
        // editable.
        String id = PDGDataPref.getPrefData(getActivity(), "user_id");
        EditText etxt_profile_id = rootView.findViewById(R.id.etxt_profile_id);
        etxt_profile_id.setText(id);

        String email = PDGDataPref.getPrefData(getActivity(), "user_email");
        EditText etxt_profile_email = rootView.findViewById(R.id.etxt_profile_email);
        etxt_profile_email.setText(email);

        String phone = PDGDataPref.getPrefData(getActivity(), "user_phone_number");
        EditText etxt_profile_phone = rootView.findViewById(R.id.etxt_profile_phone);
        etxt_profile_phone.setText(phone);

        String name = PDGDataPref.getPrefData(getActivity(), "user_name");
        EditText etxt_profile_name = rootView.findViewById(R.id.etxt_profile_name);
        etxt_profile_name.setText(name);

        String birthday = PDGDataPref.getPrefData(getActivity(), "user_birthday");
        EditText etxt_profile_birthday = rootView.findViewById(R.id.etxt_profile_birthday);
        etxt_profile_birthday.setText(birthday);
    }

    /**
     * Unbind Facebook to User's account
     * ----------------------------------------------------------------------------------------
     */
    public void unbindFacebook() {
        // Runs on a click while a Facebook email is stored; the loader stays up until the server
        // answers.
        final View loader = UIHelper.createLoading(getActivity());

        PDGCore.instance().Facebook().unBind(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestFailed(String error, String message) {
                loader.setVisibility(View.GONE);
                PDGResponse.handleRequestError(getActivity(), error, message);
            }

            @Override
            public void onRequestSuccess() {
                loader.setVisibility(View.GONE);

                // The stored Facebook data is cleared before the redraw, because updateUIFacebook
                // decides the bound look from the stored Facebook email.
                PDGDataPref.clearFacebookData(getActivity());
                updateUIFacebook();
            }
        });

    }

    /**
     * Bind a User's account to Facebook
     * ----------------------------------------------------------------------------------------
     */
    public void bindFacebook() {
        final View loader = UIHelper.createLoading(getActivity());

        // Starts the Facebook login in "bind" mode. The login screen's result reaches Facebook
        // through the callback manager call in onActivityResult.
        PDGCore.instance().Facebook().doLogin("bind", new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestFailed(String error, String message) {
                loader.setVisibility(View.GONE);
                PDGResponse.handleRequestError(getActivity(), error, message);
            }

            @Override
            public void onRequestSuccess() {
                loader.setVisibility(View.GONE);
                // Success only redraws; the toggle shows as bound only if a Facebook email is in
                // preferences by then.
                updateUIFacebook();
            }
        });
    }

    /**
     * Update facebook data on UI
     * ----------------------------------------------------------------------------------------
     */
    public void updateUIFacebook() {
        String fb_email = PDGDataPref.getPrefData(getActivity(), "user_facebook_email");

        TextView txt_profile_email_facebook = rootView.findViewById(R.id.txt_profile_email_facebook);
        txt_profile_email_facebook.setText(fb_email);

        // The test reads the TextView just filled. An empty stored email gives the off image and
        // off toggle; any other text gives the on pair.
        if (!txt_profile_email_facebook.getText().toString().equals("")) {
            ImageView img_profile_facebook = rootView.findViewById(R.id.img_profile_facebook);
            img_profile_facebook.setImageResource(R.drawable.bg_facebook_on);

            Button toggle_profile_facebook = rootView.findViewById(R.id.toggle_profile_facebook);
            toggle_profile_facebook.setBackgroundResource(R.drawable.toggle_dawn_on);
        } else {
            ImageView img_profile_facebook = rootView.findViewById(R.id.img_profile_facebook);
            img_profile_facebook.setImageResource(R.drawable.bg_facebook_off);

            Button toggle_profile_facebook = rootView.findViewById(R.id.toggle_profile_facebook);
            toggle_profile_facebook.setBackgroundResource(R.drawable.toggle_dawn_off);
        }
    }

    /**
     * Update a single field of User's data
     * ----------------------------------------------------------------------------------------
     */
    public void updateData(String type, EditText etxt_edit) {
        final View loader = UIHelper.createLoading(getActivity());
        // Sends one field as a type and value pair, taking the field's current text at the moment
        // of the confirm click.
        PDGCore.instance().User().update(type, etxt_edit.getText().toString(), new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestFailed(String error, String message) {
                loader.setVisibility(View.GONE);
                PDGResponse.handleRequestError(thisFragment().getActivity(), error, message);
                updateUI();
            }

            @Override
            public void onRequestSuccess() {
                loader.setVisibility(View.GONE);
                updateUI();
            }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned first because every helper called below looks its views up through
        // it.
        rootView = inflater.inflate(R.layout.fragment_dawn_profile, container, false);

        // Only guests get the bind-guest section made visible here; for other users it keeps its
        // layout state.
        if(PDGCore.instance().User().isGuest()) {
            View layout_profile_bind_guest = rootView.findViewById(R.id.layout_profile_bind_guest);
            layout_profile_bind_guest.setVisibility(View.VISIBLE);
        }


        // Initialize Facebook and Google services
        PDGCore.instance().Facebook().reInitalize(getActivity());
        // Facebook and Google are set up before any button can be tapped, since bind and unbind go
        // through these helpers.
        PDGCore.instance().Google().startServices(getActivity());

        // Initialize
        setBtnListener();
        // Guest buttons are hidden before the fields are filled; the three updateUI calls then
        // draw the profile and both binding states from preferences.
        checkGuest();
        updateUI();
        updateUIFacebook();
        updateUIGoogle();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, rootView no longer points at the layout.
        rootView = null;
    }

    public void bindGoogle() {
        // Records the "bind" mode on the Google helper before the sign-in screen opens; the result
        // returns later through onActivityResult.
        PDGCore.instance().Google().setMethod("bind");
        // Launching with RC_SIGN_IN is what lets onActivityResult pick this result out from other
        // request codes.
        startActivityForResult(PDGCore.instance().Google().googleSignInClient.getSignInIntent(), PDGCore.instance().Google().RC_SIGN_IN);
    }

    public void unbindGoogle() {
        final View loader = UIHelper.createLoading(getActivity());

            PDGCore.instance().Google().unbind(new PDGListener.CoreRequestListener(){
                @Override
                public void onRequestFailed(String error, String message) {
                    loader.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(getActivity(), error, message);
                }

                @Override
                public void onRequestSuccess() {
                    loader.setVisibility(View.GONE);

                    // Stored Google data is cleared so that updateUIGoogle, which reads the stored
                    // Google email, draws the unbound state.
                    PDGDataPref.clearGoogleData(getActivity());
                    updateUIGoogle();
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google's code is checked first. Facebook codes are forwarded next, and any other code
        // gets only the super call.
        if (requestCode == PDGCore.instance().Google().RC_SIGN_IN) {
            // The signed-in account task is built from the returned intent and handed to the
            // Google helper along with the UI callback.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            final View loader = UIHelper.createLoading(getActivity());

            PDGCore.instance().Google().handleSignInResult(task, new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String error, String message) {
                    loader.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(getActivity(), error, message);
                }

                @Override
                public void onRequestSuccess() {
                    loader.setVisibility(View.GONE);

                    updateUIGoogle();
                }
            });
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Forwarding this result completes the Facebook login that bindFacebook started.
            PDGCore.instance().Facebook().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void updateUIGoogle() {
        String google_email = PDGDataPref.getPrefData(getActivity(), "user_google_email");

        TextView txt_profile_email_google = rootView.findViewById(R.id.txt_profile_email_google);
        txt_profile_email_google.setText(google_email);

        // Same rule as updateUIFacebook: the text just set decides between the on and off images
        // and toggle.
        if (!txt_profile_email_google.getText().toString().equals("")) {
            ImageView img_profile_google = rootView.findViewById(R.id.img_profile_google);
            img_profile_google.setImageResource(R.drawable.bg_google_on);

            Button toggle_profile_google = rootView.findViewById(R.id.toggle_profile_google);
            toggle_profile_google.setBackgroundResource(R.drawable.toggle_dawn_on);
        } else {
            ImageView img_profile_google = rootView.findViewById(R.id.img_profile_google);
            img_profile_google.setImageResource(R.drawable.bg_google_off);

            Button toggle_profile_google = rootView.findViewById(R.id.toggle_profile_google);
            toggle_profile_google.setBackgroundResource(R.drawable.toggle_dawn_off);
        }
    }

    /**
     * Returns the fragment so the anonymous listeners in doUpdateData and updateData can reach its
     * activity.
     */
    public Fragment thisFragment() {
        return this;
    }

}
