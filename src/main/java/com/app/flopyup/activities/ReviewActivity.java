/*
 * Shows the reviews stored under one item's key, which arrives in the launching intent's
 * "ITEM_KEY" extra. onCreate binds the views and, when the key is non-empty, attaches a live
 * Firebase value listener to that key's child of the reviews node. Every data change rebuilds the
 * whole list and switches between the list and the no-reviews text, while a cancelled read shows a
 * toast and closes the screen. onDestroy detaches the same listener using the stored contentKey.
 */
package com.app.flopyup.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.adapters.ReviewsRecyclerAdapter;
import com.app.flopyup.models.ReviewsResponse;
import com.app.flopyup.network.RequestManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;

public class ReviewActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView noReviewsText;
    private ProgressBar progressBar;
    private String contentKey;
    private ValueEventListener reviewsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);

        Bundle bundle = getIntent().getExtras();
        // Views are bound before the request starts because the listener callbacks write to them.
        initViews();

        // With no extras or an empty key nothing is requested, so the views keep the state the
        // layout gives them.
        if (bundle != null) {
            contentKey = bundle.getString("ITEM_KEY");
            if (!TextUtils.isEmpty(contentKey)) {
                makeRequest(contentKey);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reviews listener keeps this screen referenced until it is removed.
        if (reviewsListener != null) {
            // reviewsListener is only set by makeRequest, which only runs with a non-empty
            // contentKey, so this key is the one the listener was added under.
            RequestManager.getReviews().child(contentKey).removeEventListener(reviewsListener);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noReviewsText = (TextView) findViewById(R.id.no_reviews);
        progressBar = (ProgressBar) findViewById(R.id.loadingBar);
    }

    private void makeRequest(String key) {
        // addValueEventListener returns the listener it was given. The listener stays attached,
        // fires once with the current data and fires again on each later change.
        reviewsListener = RequestManager.getReviews().child(key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ReviewsResponse post;
                ArrayList<ReviewsResponse> arrayList = new ArrayList<>();

                // Each child under the key becomes one ReviewsResponse, in snapshot order. For
                // example, three child reviews give a list of size three, which goes to
                // setRecycler.
                for (DataSnapshot ds : snapshot.getChildren()) {
                    post = ds.getValue(ReviewsResponse.class);
                    arrayList.add(post);
                }

                if (arrayList.size() > 0) {
                    setRecycler(arrayList);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    noReviewsText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
                Toast.makeText(getApplicationContext(), "Oops, looks like something went wrong", Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }

    private void setRecycler(ArrayList<ReviewsResponse> arrayList) {
        // A fresh adapter is built on every data change and replaces the previous one, so the list
        // mirrors the latest snapshot.
        ReviewsRecyclerAdapter reviewsRecyclerAdapter = new ReviewsRecyclerAdapter(arrayList, ReviewActivity.this);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(ReviewActivity.this));
            recyclerView.setClickable(true);
            recyclerView.setAdapter(reviewsRecyclerAdapter);
            progressBar.setVisibility(View.GONE);
            // A first review can arrive after the no-reviews state was shown.
            recyclerView.setVisibility(View.VISIBLE);
            noReviewsText.setVisibility(View.GONE);
        }
    }
}
