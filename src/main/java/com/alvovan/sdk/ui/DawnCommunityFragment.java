/*
 * Shows the community page, where each entry opens an external page. After inflating the layout it
 * registers the fragment as the click listener of five entries. onClick matches the view id and
 * starts an ACTION_VIEW intent for the page tied to that entry, so the system picks an app to open
 * it.
 */
package com.alvovan.sdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.sdk.R;

public class DawnCommunityFragment extends Fragment implements View.OnClickListener {

    /**
     * Variables
     */
    // The inflated page view.
    View rootView;

    /**
     * Default onClick listener.
     */
    @Override
    public void onClick(View v) {
        // The checks are separate ifs, but a view has one id, so each click starts at most one
        // intent.
        if (v.getId() == R.id.layout_comm_fb_1) {
            Intent facebook = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://social.example/fanpage/")
            );
            // ACTION_VIEW with a web URI lets the system choose an installed app, such as a
            // browser, to open the page.
            startActivity(facebook);
        }
        if (v.getId() == R.id.layout_comm_fb_2) {
            Intent facebook = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://social.example/group/")
            );
            startActivity(facebook);
        }
        if (v.getId() == R.id.layout_comm_line) {
        }
        if (v.getId() == R.id.layout_comm_inst) {
            Intent instagram = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://photos.example/profile/")
            );
            startActivity(instagram);
        }
        if (v.getId() == R.id.layout_comm_youtube) {
            Intent youtube = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://video.example/channel/")
            );
            startActivity(youtube);
        }
    }

    /**
     * Additional fragment lifecycle handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view.
        rootView = inflater.inflate(R.layout.fragment_dawn_community, container, false);

        // Set button's OnClickListener.
        setBtnListener();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing rootView drops the fragment's reference to the inflated view once it is
        // destroyed.
        rootView = null;
    }

    /**
     * Needs rootView already inflated, which is why onCreateView calls it right after inflating.
     */
    public void setBtnListener() {
        rootView.findViewById(R.id.layout_comm_fb_1).setOnClickListener(this);
        rootView.findViewById(R.id.layout_comm_fb_2).setOnClickListener(this);
        rootView.findViewById(R.id.layout_comm_line).setOnClickListener(this);
        rootView.findViewById(R.id.layout_comm_inst).setOnClickListener(this);
        rootView.findViewById(R.id.layout_comm_youtube).setOnClickListener(this);
    }
}
