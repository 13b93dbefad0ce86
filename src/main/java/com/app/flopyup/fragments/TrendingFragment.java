/*
 * Shows the trending list from a local SQLite cache, refilled from the remote trending node only
 * while PrefsHandler's refreshed flag is unset. onCreate opens the database and takes the DAO.
 * onCreateView either shows the cached rows at once or starts a one-time read. A successful read
 * replaces all rows, sets the flag and shows the new rows; a failed read shows whatever the table
 * already holds. No code here clears the flag, so once it is set, later views read only the cache.
 */
package com.app.flopyup.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.flopyup.R;
import com.app.flopyup.adapters.TrendingRecyclerAdapter;
import com.app.flopyup.db.DaoMaster;
import com.app.flopyup.db.DaoSession;
import com.app.flopyup.db.TrendingItem;
import com.app.flopyup.db.TrendingItemDao;
import com.app.flopyup.models.GeneralResponse;
import com.app.flopyup.network.RequestManager;
import com.app.flopyup.utils.PrefsHandler;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

/**
 * Reads the trending node into the TrendingItem table once per refreshed flag, and shows the rows
 * of that table.
 */
public class TrendingFragment extends Fragment {

    /**
     * Assigned in onCreateView; the listener's call to showItems uses it, so the view has to exist
     * when results arrive.
     */
    private RecyclerView recyclerView;
    private PrefsHandler prefsHandler;
    private TrendingItemDao trendingItemDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        prefsHandler = PrefsHandler.getInstance(getActivity());
        // Runs in onCreate so that trendingItemDao is ready before onCreateView reads from it.
        handleDAO();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.trending_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (prefsHandler.getIsRefreshed()) {
            showItems();
        } else {
            makeRequest();
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void makeRequest() {
        // A single-value listener fires once with the node's current contents and then detaches.
        RequestManager.getTrending().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Old rows are removed first so the table mirrors the node; an empty node leaves
                // the table empty.
                trendingItemDao.deleteAll();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Each child is bound by Jackson; keys the model does not list are ignored,
                    // and missing ones become null.
                    GeneralResponse item = snapshot.getValue(GeneralResponse.class);
                    // A null id lets the database assign one on insert.
                    trendingItemDao.insert(new TrendingItem(null, item.getItemName(), item.getItemCategory(),
                            item.getItemImageUrl(), item.getItemKey()));
                }
                // Set only after every insert, so an exception part way through leaves the flag
                // unset and the next view requests again.
                prefsHandler.putIsRefreshed(true);
                showItems();
            }

            // The rows cached before, if any, are shown instead.
            @Override
            public void onCancelled(FirebaseError firebaseError) {
                showItems();
            }
        });
    }

    private void showItems() {
        // A new adapter over a fresh loadAll snapshot; later table changes are not seen until this
        // runs again.
        recyclerView.setAdapter(new TrendingRecyclerAdapter(trendingItemDao.loadAll(), getActivity()));
    }

    private void handleDAO() {
        // Opening the named file runs DevOpenHelper, which creates both tables on first use and
        // drops them on a schema version change.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "user-db", null);
        // The first call creates the file and tables, and this runs on the calling thread.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoSession daoSession = new DaoMaster(db).newSession();
        trendingItemDao = daoSession.getTrendingItemDao();
    }
}
