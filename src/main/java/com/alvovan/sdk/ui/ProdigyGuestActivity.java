/*
 * Lets the user pick, create or delete guest accounts kept in the local guest table. updateGuest
 * and deleteGuest read the table into guestData and pass the new list to the adapter, which
 * renders one row per guest. A row's id button logs in as that guest, and its delete button asks
 * for confirmation first. New guests are requested from the registration service only while fewer
 * than five are listed, and the list is reloaded after each creation.
 */
package com.alvovan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.DBHandler;
import com.alvovan.sdk.data.PDGGuestData;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

import java.util.ArrayList;

public class ProdigyGuestActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the first updateGuest, which depends on it.
     */
    CustomGuestListAdapter adapter;
    /**
     * Replaced by a new list on each reload; the adapter keeps its own reference, updated through
     * refreshList.
     */
    ArrayList <PDGGuestData> guestData = new ArrayList<>();

    public void deleteGuest(String uuid){
        // Deletes, then re-reads through the same helper, closed once both are done, so the list
        // shows the table after the delete.
        DBHandler handler = new DBHandler(this);
        DBContract.TABLE_GUEST.deleteData(handler.getWritableDatabase(), uuid);
        guestData = DBContract.TABLE_GUEST.getData(handler.getReadableDatabase());
        handler.close();
        adapter.refreshList(guestData);
    }

    public void loginGuest(String uuid){
        final View loading = UIHelper.createLoading(this);
        // The guest's stored UUID identifies the account to the login service; success goes to
        // DawnBreak.onLoginSuccess.
        PDGCore.instance().Login().guest(uuid, new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestSuccess() {
                loading.setVisibility(View.GONE);
                DawnBreak.onLoginSuccess(thisActivity());
            }

            @Override
            public void onRequestFailed(String errorCode, String errorMessage) {
                loading.setVisibility(View.GONE);
                PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onBackPressed() {
        UIHelper.changeActivity(this, ProdigyMainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodigy_guest);
        adapter = new CustomGuestListAdapter(this, guestData);
        ListView list = findViewById(R.id.list_guest);
        list.setAdapter(adapter);
        updateGuest();
    }

    public void onTapBack(View v){
        onBackPressed();
    }

    public void onTapNewGuest(View v){
        // The limit counts the rows currently listed: with 4 a request is sent, with 5 the limit
        // dialog appears.
        if(adapter.getCount() < 5) {
            final View loading = UIHelper.createLoading(this);
            PDGCore.instance().Register().newGuest(new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestSuccess() {
                    loading.setVisibility(View.GONE);
                    // Reloads from the table so the list reflects it after the creation.
                    updateGuest();
                }

                @Override
                public void onRequestFailed(String errorCode, String errorMessage) {
                    loading.setVisibility(View.GONE);
                    PDGResponse.handleRequestError(thisActivity(), errorCode, errorMessage);
                }
            });
        }
        else
            UIHelper.createDialog(this, getString(R.string.txt_guest_limit), "Ok");
    }

    public Activity thisActivity(){
        return this;
    }

    public void updateGuest(){
        DBHandler handler = new DBHandler(this);
        guestData = DBContract.TABLE_GUEST.getData(handler.getReadableDatabase());
        handler.close();
        adapter.refreshList(guestData);
    }

    /**
     * Adapter over the guest list; getItem gives a guest's UUID and getItemId its stored id.
     */
    public class CustomGuestListAdapter extends BaseAdapter{

        Context context;
        private ArrayList<PDGGuestData> guestList;

        public CustomGuestListAdapter(Context context, ArrayList<PDGGuestData> guestList){
            this.context    = context;
            this.guestList  = guestList;
        }

        @Override
        public int getCount() {
            return guestList.size();
        }

        @Override
        public String getItem(int position) {
            return guestList.get(position).getUUID();
        }

        @Override
        public long getItemId(int position) {
            return guestList.get(position).getId();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Recycled row views are reused, so the text and both listeners are set again on every
            // call.
            if(view == null)
                view = LayoutInflater.from(context).inflate(R.layout.list_view_guest, parent, false);
            if(guestList.size() > 0){
                Button guestId = view.findViewById(R.id.btn_listview_guest);
                Button delete  = view.findViewById(R.id.btn_listview_guest_delete);
                guestId.setText(context.getString(R.string.txt_guest_id) + " " + guestList.get(position).getGuestId());

                guestId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads guestList when clicked, so it uses the list current
                        // at that moment at the captured position.
                        loginGuest(guestList.get(position).getUUID());
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the confirming choice is given an action; deletion runs only after
                        // it.
                        UIHelper.createCustomDialog(thisActivity(), thisActivity().getString(R.string.txt_delete_guest),
                                thisActivity().getString(R.string.txt_yes), thisActivity().getString(R.string.txt_no), new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteGuest(guestList.get(position).getUUID());
                                    }
                                });
                    }
                });
            }
            return view;
        }

        public void refreshList(ArrayList<PDGGuestData> newGuestList){
            // Swaps the list reference, then notifyDataSetChanged makes the ListView redraw from
            // it.
            guestList = newGuestList;
            notifyDataSetChanged();
        }
    }
}
