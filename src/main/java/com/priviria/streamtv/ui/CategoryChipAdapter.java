package com.priviria.streamtv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of genre chips with exactly one selection. The caller puts "Todos" (no genre filter)
 * first, so a new list starts with it selected.
 */
public class CategoryChipAdapter extends RecyclerView.Adapter<CategoryChipAdapter.ViewHolder> {

    public interface OnCategorySelectedListener {
        void onCategorySelected(String genre, int position);
    }

    private final List<String> categories = new ArrayList<>();
    private final OnCategorySelectedListener listener;
    private int selectedPosition = 0;

    public CategoryChipAdapter(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    public void setCategories(List<String> newCategories) {
        categories.clear();
        if (newCategories != null) categories.addAll(newCategories);
        // A new list always resets the selection to the first chip.
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    /**
     * Only the old and new chips are rebound.
     */
    private void setSelectedPosition(int position) {
        final int old = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_tab, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final String genre = categories.get(position);
        holder.textName.setText(genre);

        // The selected state drives the chip's look for the current selection.
        holder.itemView.setSelected(position == selectedPosition);

        TvFocusHelper.attachFocusScale(holder.itemView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the live adapter position because the bound position can be stale after
                // list changes. NO_POSITION means the holder is being removed, so the click is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                setSelectedPosition(pos);
                if (listener != null) listener.onCategorySelected(genre, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textName;

        ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.tv_category_name);
        }
    }
}
