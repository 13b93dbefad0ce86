/*
 * Shows search results for the term passed in the arguments. It reads every item under the search
 * node once, ordered by item_name, and keeps those whose name contains the term's letters. It then
 * fills a RecyclerView or shows an empty message. Each lookup that returns while the fragment is
 * added tells the host, through FragmentCallbacks, to hide its loading state. A floating button
 * opens ListItemActivity for signed-in users and otherwise offers to sign in.
 */
package com.app.flopyup.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.activities.ListItemActivity;
import com.app.flopyup.activities.MainActivity;
import com.app.flopyup.adapters.SearchRecyclerAdapter;
import com.app.flopyup.models.GeneralResponse;
import com.app.flopyup.network.RequestManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

    private String searchKeyWord;

    /**
     * Belongs to the fragment, not the view, so it survives view recreation; that is why
     * onDataChange clears it before refilling.
     */
    private List<GeneralResponse> generalResponses = new ArrayList<>();

    private RecyclerView recyclerView;
    private FragmentCallbacks mListener;
    private TextView noSearch;

    /**
     * Stores the term under SEARCH_TERM, where onCreate reads it back.
     */
    public static SearchFragment newInstance(String searchTerm) {
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SEARCH_TERM", searchTerm);
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface FragmentCallbacks {
        void onHideLoginLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            searchKeyWord = bundle.getString("SEARCH_TERM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.search_recycler_view);
        noSearch = (TextView) view.findViewById(R.id.no_search);
        // Starts the one-shot lookup each time the view is created; results arrive later through
        // the listener.
        setSearchData();

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null auth means no user is signed in.
                    if (RequestManager.getBaseUrl().getAuth() != null) {
                        startActivity(new Intent(getActivity(), ListItemActivity.class));
                    } else {
                        showSignInDialog();
                    }
                }
            });
        }
        return view;
    }

    private void showSignInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please sign in to add content.");

        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Leaves this screen first, then, when the host is MainActivity, switches its
                // bottom navigation to item 1.
                getActivity().onBackPressed();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).bottomNavigation.setCurrentItem(1);
                }
            }
        });

        builder.create().show();
    }

    private void setSearchData() {
        RequestManager.getSearch()
                .orderByChild("item_name")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Left before the answer came (the activity was destroyed): nothing to show.
                        if (!isAdded()) {
                            return;
                        }
                        generalResponses.clear();

                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            GeneralResponse post = snapshot.getValue(GeneralResponse.class);

                            // Both sides are lower-cased here, so matchesSearch only compares
                            // lower-case letters.
                            if (matchesSearch(post.getItemName().toLowerCase(), searchKeyWord.toLowerCase())) {
                                generalResponses.add(post);
                            }
                        }
                        // Both branches end by hiding the host's loading state; with matches that
                        // happens inside populateList.
                        if (generalResponses.size() > 0) {
                            populateList();
                        } else {
                            noSearch.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            mListener.onHideLoginLoading();
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        if (!isAdded()) {
                            return;
                        }
                        mListener.onHideLoginLoading();
                        Toast.makeText(getActivity(), "Oops, we experienced an error", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Drops everything that is not an ASCII letter, then does a substring test. Item "Blue-Ray
     * 4K", lowered to "blue-ray 4k", becomes "bluerayk", and term "ray 4" becomes "ray", so it
     * matches.
     */
    private boolean matchesSearch(String itemName, String searchTerm) {
        String pureItem = itemName.replaceAll("[^a-zA-Z]+", "").trim();
        String pureSearch = searchTerm.replaceAll("[^a-zA-Z]+", "").trim();

        // A term with no letters matches nothing.
        return !pureSearch.isEmpty() && pureItem.contains(pureSearch);
    }

    private void populateList() {
        // Sets a new layout manager and adapter over the filtered list on each result, then hides
        // the host's loading state.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setClickable(true);
        recyclerView.setAdapter(new SearchRecyclerAdapter(generalResponses, getActivity()));
        mListener.onHideLoginLoading();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The context must implement FragmentCallbacks, or attaching fails with a
            // ClassCastException.
            mListener = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SearchFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach; the result handlers return early via isAdded before using it.
        mListener = null;
    }
}
