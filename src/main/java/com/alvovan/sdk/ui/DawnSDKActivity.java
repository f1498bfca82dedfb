/*
 * Hosts a tabbed SDK panel where each header button swaps one fragment into the main container.
 * Before highlighting the tapped button, it resets all six header buttons to the idle color. The
 * field fragment holds the fragment last added, so each tap removes it before adding the next, and
 * onActivityResult forwards Facebook results to it. On create the activity refreshes user data and
 * opens the event tab. Closing or pressing back refreshes user data again, then either finishes
 * or, for a guest user, first asks whether to bind the account.
 */
package com.alvovan.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookSdk;
import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

public class DawnSDKActivity extends AppCompatActivity {

    /**
     * Fragment currently shown in the container; null until a tab is opened or one is restored in
     * onCreate.
     */
    Fragment fragment;
    /**
     * One fragment manager used by every tab switch, taken when the activity object is created.
     */
    FragmentManager manager = getSupportFragmentManager();

    /**
     * Resets the text color of all six header buttons, so that after setHeaderFocus only the
     * tapped tab looks selected.
     */
    public void clearHeaderFocus(){
        int idleColor           = getResources().getColor(R.color.colorHeaderIdle);
        Button eventButton      = UIHelper.getButton(this, R.id.btn_dawn_event);
        Button announceButton   = UIHelper.getButton(this, R.id.btn_dawn_announcement);
        Button supportButton    = UIHelper.getButton(this, R.id.btn_dawn_support);
        Button communityButton  = UIHelper.getButton(this, R.id.btn_dawn_community);
        Button faqButton        = UIHelper.getButton(this, R.id.btn_dawn_faq);
        Button profileButton    = UIHelper.getButton(this, R.id.btn_dawn_profile);

        eventButton.setTextColor(idleColor);
        announceButton.setTextColor(idleColor);
        supportButton.setTextColor(idleColor);
        communityButton.setTextColor(idleColor);
        faqButton.setTextColor(idleColor);
        profileButton.setTextColor(idleColor);
    }

    public void getUserData(){
        // The loading view is hidden on both outcomes; errors go to PDGResponse, while success
        // needs no further step here.
        final View loading = UIHelper.createLoading(this);
        PDGCore.instance().User().getData(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestSuccess() {
                loading.setVisibility(View.GONE);
            }
            @Override
            public void onRequestFailed(String errorCode, String errorMessage) {
                loading.setVisibility(View.GONE);
                // thisActivity() is used because this inside the listener refers to the anonymous
                // class, not the activity.
                PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying a Facebook request code reach the current tab's fragment; any
        // other result is handled only by the superclass.
        if(FacebookSdk.isFacebookRequestCode(requestCode)){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish straight away: user data is refreshed first so the guest check sees
        // current data.
        final Dialog loading = UIHelper.createLoadingDialog(this);
        PDGCore.instance().User().getData(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestSuccess() {
                loading.dismiss();
                // Both outcomes continue to the guest check after closing the dialog, so a failed
                // refresh still lets the user leave.
                procCheckGuest();
            }
            @Override
            public void onRequestFailed(String errorCode, String errorMessage) {
                loading.dismiss();
                procCheckGuest();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dawn_sdk);
        getUserData();
        // A tab restored with the saved state counts as the current one, so onTapEvent removes it.
        fragment = manager.findFragmentById(R.id.main_fragment_container);
        // The event tab is shown first; its button is passed as the tapped view so it also gets
        // the header highlight.
        onTapEvent(findViewById(R.id.btn_dawn_event));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onTapAnnouncement(View button){
        clearHeaderFocus();
        // The tapped view must be a Button, since it is cast for the highlight.
        setHeaderFocus((Button) button);

        // The previous tab is removed in its own transaction before the new one is added, so the
        // container holds one tab fragment at a time.
        if (fragment != null)
            manager.beginTransaction().remove(fragment).commit();

        // The local variable shadows the field, hence the explicit this.fragment store that the
        // next tab switch and onActivityResult rely on.
        DawnAnnouncementFragment fragment = new DawnAnnouncementFragment();
        this.fragment                     = fragment;
        manager.beginTransaction().add(R.id.main_fragment_container, fragment).commit();
    }

    public void onTapClose(View v){
        // Closing takes the same path as back: refresh user data, then the guest check.
        onBackPressed();
    }

    /**
     * Same steps as onTapAnnouncement, with the community fragment.
     */
    public void onTapCommunity(View button){
        clearHeaderFocus();
        setHeaderFocus((Button) button);

        if (fragment != null)
            manager.beginTransaction().remove(fragment).commit();

        DawnCommunityFragment fragment = new DawnCommunityFragment();
        this.fragment                  = fragment;
        manager.beginTransaction().add(R.id.main_fragment_container, fragment).commit();
    }

    /**
     * Same steps as onTapAnnouncement, with the event fragment; onCreate also calls this to open
     * the first tab.
     */
    public void onTapEvent(View button){
        clearHeaderFocus();
        setHeaderFocus((Button) button);

        if(fragment != null)
            manager.beginTransaction().remove(fragment).commit();

        DawnEventFragment fragment  = new DawnEventFragment();
        this.fragment               = fragment;
        manager.beginTransaction().add(R.id.main_fragment_container, fragment).commit();
    }

    /**
     * Same steps as onTapAnnouncement, with the FAQ fragment.
     */
    public void onTapFAQ(View button){
        clearHeaderFocus();
        setHeaderFocus((Button) button);

        if (fragment != null)
            manager.beginTransaction().remove(fragment).commit();

        DawnFAQFragment fragment = new DawnFAQFragment();
        this.fragment            = fragment;
        manager.beginTransaction().add(R.id.main_fragment_container, fragment).commit();
    }

    public void onTapHome(View button){
    }

    /**
     * Same steps as onTapAnnouncement, with the profile fragment.
     */
    public void onTapProfile(View button){
        clearHeaderFocus();
        setHeaderFocus((Button) button);

        if (fragment != null)
            manager.beginTransaction().remove(fragment).commit();

        DawnProfileFragment fragment = new DawnProfileFragment();
        this.fragment                = fragment;
        manager.beginTransaction().add(R.id.main_fragment_container, fragment).commit();
    }

    /**
     * Same steps as onTapAnnouncement, with the support fragment.
     */
    public void onTapSupport(View button){
        clearHeaderFocus();
        setHeaderFocus((Button) button);

        if (fragment != null)
            manager.beginTransaction().remove(fragment).commit();

        DawnSupportFragment fragment = new DawnSupportFragment();
        this.fragment                = fragment;
        manager.beginTransaction().add(R.id.main_fragment_container, fragment).commit();
    }

    public void procCheckGuest(){
        // Guests get a yes/no dialog: yes opens the bind screen and finishes this activity, no
        // just finishes; other users finish at once.
        if(PDGCore.instance().User().isGuest()){
            UIHelper.createCustomDialog(this, getResources().getString(R.string.txt_warn_guest_to_bind),
                    getResources().getString(R.string.txt_yes), getResources().getString(R.string.txt_no), new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.openActivity(thisActivity(), DawnBindActivity.class);
                            thisActivity().finish();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            thisActivity().finish();
                        }
                    });
        }
        else
            finish();
    }

    public void setHeaderFocus(Button button){
        // Only sets the focus color; clearHeaderFocus must run first to unhighlight the previous
        // tab.
        button.setTextColor(getResources().getColor(R.color.colorHeaderFocus));
    }

    /**
     * Gives anonymous listeners and runnables a reference to the activity, where this would mean
     * the inner object.
     */
    public Activity thisActivity(){
        return this;
    }
}
