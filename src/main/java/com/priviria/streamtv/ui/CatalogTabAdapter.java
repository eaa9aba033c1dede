/*
 * Shows one selectable chip per catalog, labelled with the catalog name and the name of the addon
 * that owns it. A single selectedPosition marks the chosen chip; a click moves it, rebinds the old
 * and new chips, and passes the catalog and position to the listener. setCatalogs resets the
 * selection to the first chip, and getSelectedCatalog returns null while the list is empty.
 */
package com.priviria.streamtv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.model.ChannelNames;
import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.List;

public class CatalogTabAdapter extends RecyclerView.Adapter<CatalogTabAdapter.ViewHolder> {

    public interface OnCatalogSelectedListener {
        void onCatalogSelected(Models.CatalogDescriptor catalog, int position);
    }

    private final List<Models.CatalogDescriptor> catalogs = new ArrayList<>();
    private final AddonRepository repository;
    private final OnCatalogSelectedListener listener;
    /**
     * Index into catalogs; it stays 0 on an empty list, which getSelectedCatalog turns into null.
     */
    private int selectedPosition = 0;

    public CatalogTabAdapter(AddonRepository repository, OnCatalogSelectedListener listener) {
        this.repository = repository;
        this.listener = listener;
    }

    public void setCatalogs(List<Models.CatalogDescriptor> newCatalogs) {
        catalogs.clear();
        if (newCatalogs != null) catalogs.addAll(newCatalogs);
        // Reset because the old index could point at a different or missing catalog in the new
        // list.
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    public Models.CatalogDescriptor getSelectedCatalog() {
        if (selectedPosition >= 0 && selectedPosition < catalogs.size()) {
            return catalogs.get(selectedPosition);
        }
        return null;
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions are ignored and leave the current selection unchanged.
        if (position < 0 || position >= catalogs.size()) return;
        final int old = selectedPosition;
        this.selectedPosition = position;
        // The old chip is rebound so it loses its selected state; choosing the current chip just
        // rebinds it twice.
        notifyItemChanged(old);
        notifyItemChanged(this.selectedPosition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter_chip, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Models.CatalogDescriptor catalog = catalogs.get(position);
        
        // Label the chip with the catalog name and its owning addon's name
        Models.AddonDescriptor addon = (repository != null) ? repository.getAddonForCatalog(catalog) : null;
        String contextName = (addon != null) ? addon.getName() : null;
        holder.textLabel.setText(ChannelNames.catalogLabel(catalog.getName(), contextName));
        
        // The selected flag is set on every bind so recycled chips do not keep a previous chip's
        // state.
        holder.itemView.setSelected(position == selectedPosition);

        TvFocusHelper.attachFocusScale(holder.itemView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's live position rather than the bound one, and ignores clicks
                // while the holder has no position, such as during removal.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                setSelectedPosition(pos);
                if (listener != null) listener.onCatalogSelected(catalog, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return catalogs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textLabel;

        ViewHolder(View itemView) {
            super(itemView);
            textLabel = itemView.findViewById(R.id.text_chip_label);
        }
    }
}
