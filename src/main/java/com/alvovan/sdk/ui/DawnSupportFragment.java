/*
 * Shows a support form prefilled from stored preferences and sends its contents as a support
 * ticket. onCreateView inflates the layout, wires the send button to onClick and fills in the
 * email and name. sendSupportTicket then checks that a player name is stored and that the fields
 * are filled before calling the user service. rootView is shared between these steps and set to
 * null in onDestroy, which the request callbacks check before showing results.
 */
package com.alvovan.sdk.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.util.PDGForm;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

public class DawnSupportFragment extends Fragment implements View.OnClickListener{
    /**
     * Inflated layout; every lookup reads through it, so it is only usable between onCreateView
     * and onDestroy.
     */
    View rootView;
    public DawnSupportFragment() {
    }

    public void fillData(){
        // The email field starts with the stored address but stays editable; the name is shown
        // only as a label.
        String email = PDGDataPref.getPrefData(getActivity(), "user_email");
        EditText emailField = rootView.findViewById(R.id.etxt_support_email);
        emailField.setText(email);

        String name = PDGDataPref.getPrefData(getActivity(), "user_name");
        // Produces the player-name label text, one space, then the stored name.
        name = getActivity().getString(R.string.txt_player_name) + " " + name;
        TextView nameTV = rootView.findViewById(R.id.txt_support_name);
        nameTV.setText(name);
    }

    @Override
    public void onClick(View v) {
        // Any view id other than the send button is ignored.
        if(v.getId() == R.id.btn_support_send)
            sendSupportTicket();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dawn_support, container, false);
        Button send = rootView.findViewById(R.id.btn_support_send);
        send.setOnClickListener(this);
        fillData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the view as gone so request callbacks that arrive later skip their UI feedback.
        rootView = null;
    }

    public void sendSupportTicket(){
        EditText        emailField  = rootView.findViewById(R.id.etxt_support_email);
        EditText        subjectField= rootView.findViewById(R.id.etxt_support_subject);
        EditText        contentField= rootView.findViewById(R.id.etxt_support_content);
        // The name comes from preferences, not from the form, so it cannot be edited here.
        String          name        = PDGDataPref.getPrefData(getActivity(), "user_name");

        // An empty stored name blocks the ticket with a dialog before any field is checked.
        if(name.equals(""))
            UIHelper.createDialog(getActivity(), getActivity().getString(R.string.txt_name_not_set_yet), getActivity().getString(R.string.txt_ok));
        else if(PDGForm.required(emailField, subjectField, contentField)){
            final View      loading     = UIHelper.createLoading(getActivity());
            // Arguments in order: subject, email, name, content. The loading view is hidden on
            // both outcomes; the toast or dialog shows only while the fragment still has its view.
            PDGCore.instance().User().sendSupport(subjectField.getText().toString(), emailField.getText().toString(), name, contentField.getText().toString(), new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);
                    if (rootView != null) UIHelper.createShortToast(getActivity(), getActivity().getString(R.string.txt_support_ticket_send));
                }
                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    if (rootView != null) PDGResponse.handleRequestError(getActivity(), errorCode, errorMessage);
                }
            });
        }
    }
}
