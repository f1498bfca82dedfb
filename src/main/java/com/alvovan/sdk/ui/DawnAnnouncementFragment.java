/*
 * Shows the news announcement page. When the view is created it fetches the news categories, then
 * fetches the posts, but only if at least one category came back. On success it builds a list menu
 * of up to ten post titles and shows the first post's HTML text and featured image. Tapping a menu
 * button resets every button to its idle background, sets the tapped one to its focus background,
 * redraws the list and shows that post. announcementData, menuBg and adapter are shared between
 * the fragment and its inner adapter. onDestroy clears rootView, and the pending callbacks check
 * it before touching the UI.
 */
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

public class DawnAnnouncementFragment extends Fragment{

    /**
     * Variables
     */
    // Announcement data.
    ArrayList<HashMap<String, String>> announcementData = new ArrayList<>();
    // Menu background resource array.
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
    // Custom menu adapter.
    CustomMenuAdapter adapter;
    // The inflated page view.
    View rootView;

    /**
     * Function to fetch the announcement data.
     */
    public void getAnnouncementData() {
        // With zero categories no posts are requested, no loading view is created and the menu
        // stays empty.
        if (PDGCore.instance().News().categories.size() > 0) {
            // Initialize loading screen.
            final View loadingView = UIHelper.createLoading(getActivity());
            // The callback receives no data, so the posts and media are read afterwards from the
            // shared News module on PDGCore.
            PDGCore.instance().News().getAnnouncements(new PDGListener.CoreRequestListener() {
                @Override
                public void onRequestSuccess() {
                    // Store the fetched posts.
                    announcementData = PDGCore.instance().News().posts;

                    // With zero posts updateMenu is not called, because it always reads post 0.
                    // After onDestroy there is no rootView to fill.
                    if (rootView != null && announcementData.size() > 0) {
                        // updateMenu builds the adapter that updateContent reads from, so the
                        // adapter is never used before this point.
                        updateMenu();
                    }

                    // Disable loading screen.
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onRequestFailed(String resTag, String resMsg) {
                    // Disable loading screen.
                    loadingView.setVisibility(View.GONE);

                    // Popup response error code, unless the fragment is gone.
                    if (rootView != null) PDGResponse.handleRequestError(getActivity(), resTag, resMsg);
                }
            });
        }
    }

    /**
     * Function to fetch the categories data.
     */
    public void getWPData() {
        // Initialize loading screen.
        final View loadingView = UIHelper.createLoading(getActivity());

        // Categories are fetched first because getAnnouncementData only requests posts when the
        // categories list is non-empty.
        PDGCore.instance().News().getCategories(new PDGListener.CoreRequestListener() {
            @Override
            public void onRequestSuccess() {
                // Disable loading screen.
                loadingView.setVisibility(View.GONE);

                // Continue to next step, unless the fragment is gone.
                if (rootView != null) getAnnouncementData();
            }

            @Override
            public void onRequestFailed(String resTag, String resMsg) {
                // Disable loading screen.
                loadingView.setVisibility(View.GONE);

                // Popup error message, unless the fragment is gone.
                if (rootView != null) PDGResponse.handleRequestError(getActivity(), resTag, resMsg);
            }
        });
    }

    /**
     * Additional fragment lifecycle handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view.
        rootView = inflater.inflate(R.layout.fragment_dawn_announcement, container, false);

        // Populate content.
        getWPData();

        // Both fetches are asynchronous, so the returned view shows no menu or content until the
        // posts arrive.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A null rootView tells callbacks that finish after destruction to skip updating the menu
        // and showing error popups.
        rootView = null;
    }

    /**
     * Serves menu rows from the fragment's announcementData and menuBg. Its count is fixed when it
     * is built, and updateMenu caps that count at 10, so every position indexes into the ten
     * entries of menuBg.
     */
    public class CustomMenuAdapter extends BaseAdapter {
        Context context;
        int total;

        public CustomMenuAdapter(Context context, int total) {
            this.context = context;
            this.total = total;
        }

        @Override
        public int getCount() {
            return total;
        }

        @Override
        public String getItem(int position) {
            // Returns the post's raw "content" HTML, which updateContent turns into styled text.
            return announcementData.get(position).get("content");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row view is reused, and its title, background and click listener are set
            // again on each call.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_view_news, parent, false);
            }

            if (total > 0) {
                String title = announcementData.get(position).get("title");

                TextView textView = view.findViewById(R.id.txt_listview_news);
                textView.setText(title);

                Button button = view.findViewById(R.id.btn_listview_news);
                // The background comes from menuBg, so focus changes show up only after the list
                // redraws its rows.
                button.setBackgroundResource(menuBg[position]);
                // The order matters: reset all backgrounds, focus this one, redraw the rows, then
                // swap the content. Without refreshMenu, the previously focused button would stay
                // highlighted.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshMenu();

                        setMenuFocus(position);
                        notifyDataSetChanged();

                        updateContent(position);
                    }
                });
            }

            return view;
        }

        /**
         * Function to refresh menu background image idle.
         */
        public void refreshMenu() {
            // Entries 7 to 9 reuse the drawables of entries 0 to 2, the same as the initial
            // contents of menuBg.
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

    public void setMenuFocus(int position) {
        // Only the given entry changes, so callers reset the rest first (refreshMenu on tap) or
        // rely on menuBg starting all idle (updateMenu). Position 8 becomes btn_news_1_focus, and
        // a position outside 0 to 9 leaves the array unchanged.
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
     * Function to inflate the content layout.
     */
    public void updateContent(int position) {
        // Change description.
        String content = adapter.getItem(position);
        // Html.fromHtml parses the post's HTML into styled text for the TextView.
        Spanned spanned = Html.fromHtml(content);
        TextView description = rootView.findViewById(R.id.txt_announcement_content);
        description.setText(spanned);

        // Change image.
        String mediaId = announcementData.get(position).get("featured_media");
        final ImageView imageView = rootView.findViewById(R.id.img_announcement_content);
        // A featured_media of "0" hides the image. Any other id is looked up in the News module's
        // media map to find the image URL.
        if (mediaId.equals("0")) {
            imageView.setVisibility(View.GONE);
        } else {
            String url = PDGCore.instance().News().media.get(mediaId);
            imageView.setVisibility(View.VISIBLE);

            // The image downloads in the background into imageView, and nothing more is done when
            // it finishes.
            new DownloadImage(imageView, new DownloadImage.LoadImage() {
                @Override
                public void onDownloadSuccess() {
                    // No implementation.
                }
            }).execute(url);
        }
    }

    /**
     * Function to construct the announcement menu.
     */
    public void updateMenu() {
        int count = announcementData.size();
        // The menu is capped at ten because menuBg has ten entries. With 14 posts, only posts 0 to
        // 9 get menu buttons.
        if (count > 10) count = 10;

        adapter = new CustomMenuAdapter(getActivity(), count);
        ListView listView = rootView.findViewById(R.id.list_announcement_menu);
        listView.setAdapter(adapter);

        // Focuses the first button and shows post 0. The caller only calls this when at least one
        // post exists.
        setMenuFocus(0);
        updateContent(0);
    }
}
