/*
 * Feeds a list of GeneralResponse search results into cards that show each item's name, category
 * and image. All rows share one view type and one card layout. Tapping a card opens
 * DescriptionActivity with that row's item key in the "ITEM_KEY" extra, and the host activity is
 * used both to build the intent and to start it.
 */
package com.app.flopyup.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.flopyup.R;
import com.app.flopyup.activities.DescriptionActivity;
import com.app.flopyup.models.GeneralResponse;
import com.app.flopyup.utils.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SearchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GeneralResponse> arrayList;
    private Activity activity;

    public SearchRecyclerAdapter(List<GeneralResponse> arrayList, Activity activity) {
        this.arrayList = arrayList;
        this.activity = activity;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the default keeps a single view type, so onCreateViewHolder can ignore
        // viewType.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderBody(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_card_view_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever builds ViewHolderBody.
        ViewHolderBody viewHolderBody = (ViewHolderBody) holder;
        GeneralResponse model = arrayList.get(position);

        viewHolderBody.title.setText(model.getItemName());
        viewHolderBody.category.setText(model.getItemCategory());
        // Picasso gets the application context rather than the activity, and the logo placeholder
        // shows while the image loads.
        Picasso.with(activity.getApplicationContext())
                .load(model.getItemImageUrl())
                .placeholder(R.drawable.ic_logo)
                .into(viewHolderBody.circleImageView);

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolderBody extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CircleImageView circleImageView;
        public TextView title;
        public TextView category;

        public ViewHolderBody(View itemView) {
            super(itemView);

            circleImageView = (CircleImageView) itemView.findViewById(R.id.imageView_round);
            title = (TextView) itemView.findViewById(R.id.item_title);
            category = (TextView) itemView.findViewById(R.id.item_category);
            // The holder is its own click listener, set once when the row view is created rather
            // than on every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, DescriptionActivity.class);
            // getAdapterPosition gives the row's current position in the list, so the key matches
            // the item shown there now rather than the item at first bind.
            intent.putExtra("ITEM_KEY", arrayList.get(getAdapterPosition()).getItemKey());
            activity.startActivity(intent);
        }
    }

}
