/*
 * Binds a list of ReviewsResponse entries to review cards, one card per entry. Each card shows the
 * reviewer's name and comment, the verdict text upper-cased and tinted with the entry's own colour
 * string, and the reviewer image loaded through Picasso. The list is kept by reference, so
 * getItemCount follows its current size.
 */
package com.app.flopyup.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.flopyup.R;
import com.app.flopyup.models.ReviewsResponse;
import com.app.flopyup.utils.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ReviewsRecyclerAdapter extends RecyclerView.Adapter<ReviewsRecyclerAdapter.ViewHolderBody> {
    private ArrayList<ReviewsResponse> arrayList;
    private Activity activity;

    public ReviewsRecyclerAdapter(ArrayList<ReviewsResponse> arrayList, Activity activity) {
        this.arrayList = arrayList;
        this.activity = activity;
    }

    @Override
    public ViewHolderBody onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderBody(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_card_view_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolderBody holder, int position) {
        // getFlopYup must be non-null here, since the verdict is upper-cased before it is bound.
        String flopYup = arrayList.get(position).getFlopYup().toUpperCase();

        holder.name.setText(arrayList.get(position).getReviewerName());
        holder.comment.setText(arrayList.get(position).getReviewComment());
        holder.review.setText(flopYup);
        // The colour string must be in a form Color.parseColor accepts, such as #RRGGBB or
        // #AARRGGBB. Any other form throws IllegalArgumentException.
        holder.review.setTextColor(Color.parseColor(arrayList.get(position).getColor()));

        // Picasso rejects an empty path, so the load is skipped when no image URL is set. The
        // blank portrait placeholder shows while a load is in progress.
        if(!TextUtils.isEmpty(arrayList.get(position).getReviewerImage())) {
            Picasso.with(activity.getApplicationContext())
                    .load(arrayList.get(position).getReviewerImage())
                    .placeholder(R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(holder.image);
        }

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolderBody extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView comment;
        public TextView review;
        public CircleImageView image;

        public ViewHolderBody(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.reviewer_name);
            comment = (TextView) itemView.findViewById(R.id.reviewer_comment);
            review = (TextView) itemView.findViewById(R.id.reviewer_decision);
            image = (CircleImageView) itemView.findViewById(R.id.imageView_round);
        }
    }

}
