package com.alvovan.sdk.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.sdk.R;

/**
 * FAQ tab of the SDK page: the questions and answers of fragment_dawn_faq.
 */
public class DawnFAQFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dawn_faq, container, false);
    }
}
