package com.alvovan.sdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.util.DownloadImage;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment
 *
 * DawnEventFragment class displays the event menu and the content of the selected event.
 */
public class DawnEventFragment extends Fragment  {
    View rootView;

    ArrayList<HashMap<String,String>> eventData = new ArrayList<>();
    CustomMenuAdapter adapter;

    // Setup default menu background image
    int[] menuBg = {
            R.drawable.btn_news_0_idle,
            R.drawable.btn_news_1_idle,
            R.drawable.btn_news_2_idle,
            R.drawable.btn_news_3_idle,
            R.drawable.btn_news_4_idle,
            R.drawable.btn_news_5_idle,
            R.drawable.btn_news_6_idle,
            R.drawable.btn_news_0_idle,
            R.drawable.btn_news_1_idle,
            R.drawable.btn_news_2_idle
    };

    /**
     * Get Wordpress Event Data
     * ----------------------------------------------------------------------------------------
     */
    public void getEventData() {
        // Events are requested only once at least one category is loaded. With zero categories no
        // request is made and no loader is created.
        if (PDGCore.instance().News().categories.size() > 0) {
            final View loader = UIHelper.createLoading(getActivity());
            PDGCore.instance().News().getEvents(new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestFailed(String error, String message) {
                    loader.setVisibility(View.GONE);
                    if (rootView != null) PDGResponse.handleRequestError(getActivity(), error, message);
                }

                @Override
                public void onRequestSuccess() {
                    // The field now refers to the same list object as News().posts. It is read by
                    // the keys "title", "content" and "featured_media".
                    eventData = PDGCore.instance().News().posts;
                    // An empty result leaves the menu untouched, so updateContent(0) never indexes
                    // an empty list. After onDestroy there is no rootView to fill.
                    if (rootView != null && eventData.size() > 0) {
                        updateMenu();
                    }
                    loader.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Get Wordpress Category Data
     * ----------------------------------------------------------------------------------------
     */
    public void getWPData() {
        // Categories are fetched first because getEventData does nothing while the category list
        // is empty.
        final View loader = UIHelper.createLoading(getActivity());
        PDGCore.instance().News().getCategories(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestFailed(String error, String message) {
                loader.setVisibility(View.GONE);
                if (rootView != null) PDGResponse.handleRequestError(getActivity(), error, message);
            }

            @Override
            public void onRequestSuccess() {
                // This loader is hidden before getEventData creates its own, so two never show at
                // once.
                loader.setVisibility(View.GONE);
                if (rootView != null) getEventData();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_dawn_event, container, false);
        // The request chain starts here, and its callbacks write into rootView through updateMenu
        // and updateContent.
        getWPData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
    }

    /**
     * Set menu bg to focus mode
     * ----------------------------------------------------------------------------------------
     */
    public void setMenuFocus(int position) {
        // Sets entry position of menuBg to its focus image. Entries 7-9 reuse the focus images of
        // 0-2, matching the idle table. Only one entry changes, so callers reset the rest with
        // refreshMenu first. A position outside 0..9 changes nothing.
        switch (position) {
            case 0:
                menuBg[0] = R.drawable.btn_news_0_focus;
                break;
            case 1:
                menuBg[1] = R.drawable.btn_news_1_focus;
                break;
            case 2:
                menuBg[2] = R.drawable.btn_news_2_focus;
                break;
            case 3:
                menuBg[3] = R.drawable.btn_news_3_focus;
                break;
            case 4:
                menuBg[4] = R.drawable.btn_news_4_focus;
                break;
            case 5:
                menuBg[5] = R.drawable.btn_news_5_focus;
                break;
            case 6:
                menuBg[6] = R.drawable.btn_news_6_focus;
                break;
            case 7:
                menuBg[7] = R.drawable.btn_news_0_focus;
                break;
            case 8:
                menuBg[8] = R.drawable.btn_news_1_focus;
                break;
            case 9:
                menuBg[9] = R.drawable.btn_news_2_focus;
                break;
        }
    }

    /**
     * Show the content text and featured image of the selected event.
     *
     * ----------------------------------------------------------------------------------------
     */
    public void updateContent(int position) {
        // Read acquired data from adapter
        String html = adapter.getItem(position);
        // The adapter item is the post's "content" field, and it is rendered as HTML.
        Spanned content = Html.fromHtml(html);

        // Set content text
        TextView text_news_content = rootView.findViewById(R.id.txt_event_content);
        text_news_content.setText(content);

        // Check Featured Media
        String media = eventData.get(position).get("featured_media");

        ImageView events_image = rootView.findViewById(R.id.img_event_content);
        // A featured_media of "0" means the post has no image, so the image view is hidden. Any
        // other value is used as a key into News().media to get the URL.
        if (media.equals("0")) {
            events_image.setVisibility(View.GONE);
        }else{
            String urlImg = PDGCore.instance().News().media.get(media);

            events_image.setVisibility(View.VISIBLE);
            // The task is given the target view; the success callback does nothing further.
            new DownloadImage(events_image, new DownloadImage.LoadImage() {
                @Override
                public void onDownloadSuccess() {
                }
            }).execute(urlImg);
        }
    }

    // Update menu
    public void updateMenu() {
        // Display news event info
        ListView list_news_event_menu = rootView.findViewById(R.id.list_event_menu);

        // Limit menu integer, if data not meet the limit.
        int maxItem = eventData.size();
        // The menu is capped at ten rows because getView indexes menuBg[position] and menuBg has
        // ten entries. Example: 14 posts show rows 0-9.
        if (maxItem>10) { // Max item is 10
            maxItem = 10;
        }

        // Create UI
        adapter = new CustomMenuAdapter(getActivity(), maxItem);
        // The first row is focused and its content shown straight after the adapter is set. By
        // then the list has not yet laid out its rows, so row 0 draws in focus state.
        list_news_event_menu.setAdapter(adapter);



        // Set menu focus
        setMenuFocus(0);

        // Update adapter
        updateContent(0);
    }

    /**
     * Holds only the row count. Titles, contents and backgrounds are read directly from the
     * fragment's eventData and menuBg.
     */
    public class CustomMenuAdapter extends BaseAdapter {

        Context context;
        int total;

        // Constructor
        public CustomMenuAdapter(Context context, int number) {
            this.context = context;
            // The count is fixed at creation, so eventData must hold at least this many entries
            // for as long as the adapter is used.
            this.total = number;
        }

        // Return number of objects displayed in the ListView
        public int getCount() {
            return total;
        }

        @Override
        public String getItem(int position) {
            // Returns the HTML body ("content") of the post, not its title.
            return eventData.get(position).get("content");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Recycled rows are rebound below, including a fresh click listener for the new
            // position.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_view_news, parent, false);
            }

            if (total > 0) {
                // Get news title
                String txt_title = eventData.get(position).get("title");

                // Set news title
                TextView text_title = view.findViewById(R.id.txt_listview_news);
                text_title.setText(txt_title);

                // Set onClick function of the button
                final Button btn_listview_news = view.findViewById(R.id.btn_listview_news);
                btn_listview_news.setBackgroundResource(menuBg[position]);
                // Order matters: all backgrounds go back to idle, one is set to focus, the list
                // redraws with the new backgrounds, then the content pane follows.
                btn_listview_news.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset menu bg to idle state
                        refreshMenu();

                        // Set selected news menu to focus state
                        setMenuFocus(position);

                        // Reload the list
                        notifyDataSetChanged();

                        // Update content
                        updateContent(position);
                    }
                });
            }

            return view;
        }

        // Reset menu bg to idle state
        public void refreshMenu() {
            // These are the same idle images the menuBg array starts with.
            menuBg[0] = R.drawable.btn_news_0_idle;
            menuBg[1] = R.drawable.btn_news_1_idle;
            menuBg[2] = R.drawable.btn_news_2_idle;
            menuBg[3] = R.drawable.btn_news_3_idle;
            menuBg[4] = R.drawable.btn_news_4_idle;
            menuBg[5] = R.drawable.btn_news_5_idle;
            menuBg[6] = R.drawable.btn_news_6_idle;
            menuBg[7] = R.drawable.btn_news_0_idle;
            menuBg[8] = R.drawable.btn_news_1_idle;
            menuBg[9] = R.drawable.btn_news_2_idle;
        }
    }
}
