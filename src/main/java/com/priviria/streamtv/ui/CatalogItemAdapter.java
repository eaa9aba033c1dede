/*
 * Shows catalog items as poster cards with a title, optional release info and rating, and a click
 * callback carrying the item. setItems replaces the list and redraws all cards, while appendItems
 * adds to the end and announces only the inserted range, so existing cards and scroll position are
 * kept while more pages load.
 */
package com.priviria.streamtv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.List;

public class CatalogItemAdapter extends RecyclerView.Adapter<CatalogItemAdapter.ViewHolder> {

    public interface OnCatalogItemClickListener {
        void onCatalogItemClick(Models.CatalogItem item);
    }

    private final List<Models.CatalogItem> items = new ArrayList<>();
    private final OnCatalogItemClickListener listener;

    public CatalogItemAdapter(OnCatalogItemClickListener listener) {
        this.listener = listener;
        // Stable ids come from each item's content reference hash, so the same reference keeps its
        // id across refreshes and duplicate references share one.
        setHasStableIds(true);
    }

    public void setItems(List<Models.CatalogItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void appendItems(List<Models.CatalogItem> moreItems) {
        // Null or empty input is a no-op with no change notification.
        if (moreItems == null || moreItems.isEmpty()) return;
        int startPos = items.size();
        items.addAll(moreItems);
        // With 20 items and 10 appended, insertion is reported at position 20 with count 10.
        notifyItemRangeInserted(startPos, moreItems.size());
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position).getContentRef().hashCode();
        }
        // Positions outside the list report no id instead of throwing.
        return RecyclerView.NO_ID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_catalog_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Models.CatalogItem item = items.get(position);
        holder.textTitle.setText(item.getName());

        String release = item.getReleaseInfo();
        // Both branches set visibility because holders are recycled: a card hidden for one item
        // must be shown again for the next; GONE lets the layout collapse the empty line.
        if (release != null && !release.isEmpty()) {
            holder.textRelease.setText(release);
            holder.textRelease.setVisibility(View.VISIBLE);
        } else {
            holder.textRelease.setVisibility(View.GONE);
        }

        String rating = item.getImdbRating();
        if (rating != null && !rating.isEmpty()) {
            holder.textRating.setText(rating);
            holder.textRating.setVisibility(View.VISIBLE);
        } else {
            holder.textRating.setVisibility(View.GONE);
        }

        // Requests the poster at 240 by 360 with a placeholder drawable, each bind targeting the
        // holder's own image view.
        ImageLoader.getInstance().load(
                item.getPoster(),
                holder.imgPoster,
                R.drawable.placeholder_poster,
                240,
                360
        );

        TvFocusHelper.attachFocusScale(holder.itemView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the item captured at bind time; rebinding a recycled holder replaces
                // this listener.
                if (listener != null) listener.onCatalogItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgPoster;
        final TextView textRating;
        final TextView textTitle;
        final TextView textRelease;

        ViewHolder(View itemView) {
            super(itemView);
            imgPoster = itemView.findViewById(R.id.img_catalog_poster);
            textRating = itemView.findViewById(R.id.text_catalog_rating);
            textTitle = itemView.findViewById(R.id.text_catalog_title);
            textRelease = itemView.findViewById(R.id.text_catalog_release);
        }
    }
}
