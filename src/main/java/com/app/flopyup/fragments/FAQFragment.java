/*
 * Shows a fixed FAQ page inflated from fragment_faq and adds the search menu to the app bar; it
 * keeps no state and loads no data. Calling setHasOptionsMenu in onCreate is what makes the host
 * call onCreateOptionsMenu.
 */
package com.app.flopyup.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.flopyup.R;

/**
 * The questions and answers come from string resources in the layout.
 */
public class FAQFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated into the activity's menu, so these items join the host's own items.
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
