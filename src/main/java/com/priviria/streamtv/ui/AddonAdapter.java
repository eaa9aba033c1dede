/*
 * Shows installed addons as cards with name, version, description, a sanitized transport URL, an
 * enabled or disabled badge, and toggle and remove buttons. setAddons replaces the whole list and
 * redraws every card. Button presses only hand the bound addon to the listener; the adapter never
 * changes an addon's enabled flag or removes an entry itself, so the cards change only when a new
 * list is pushed through setAddons.
 */
package com.priviria.streamtv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.UrlSanitizer;
import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.List;

public class AddonAdapter extends RecyclerView.Adapter<AddonAdapter.ViewHolder> {

    public interface OnAddonActionListener {
        void onToggleEnabled(Models.AddonDescriptor addon);
        void onRemoveAddon(Models.AddonDescriptor addon);
    }

    /**
     * Holds the adapter's own copy, so later changes to the list passed to setAddons do not reach
     * it.
     */
    private final List<Models.AddonDescriptor> addons = new ArrayList<>();
    private final OnAddonActionListener listener;

    public AddonAdapter(OnAddonActionListener listener) {
        this.listener = listener;
        // Stable ids come from getItemId; distinct installation ids must hash to distinct values
        // for rows to keep separate ids.
        setHasStableIds(true);
    }

    public void setAddons(List<Models.AddonDescriptor> newAddons) {
        addons.clear();
        if (newAddons != null) addons.addAll(newAddons);
        // Full redraw on every replacement; no per-item change events are computed.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < addons.size()) {
            return addons.get(position).getInstallationId().hashCode();
        }
        // Positions outside the list report no id instead of throwing.
        return RecyclerView.NO_ID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_addon_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Models.AddonDescriptor addon = addons.get(position);
        holder.textName.setText(addon.getName());
        holder.textVersion.setText("v" + addon.getVersion());
        holder.textDesc.setText(addon.getDescription());
        // The transport URL is shown only after passing through UrlSanitizer, never raw.
        holder.textUrl.setText(UrlSanitizer.sanitize(addon.getTransportUrl()));

        // Status badge & Toggle button visual state
        boolean enabled = addon.isEnabled();
        if (enabled) {
            holder.textStatusBadge.setText(R.string.addon_enabled);
            holder.textStatusBadge.setBackgroundResource(R.drawable.bg_badge_playable);
            // The badge reuses the playable badge colours for enabled and the torrent badge
            // colours for disabled.
            holder.textStatusBadge.setTextColor(holder.itemView.getResources().getColor(R.color.badge_hls_text));
            // The toggle is labelled with the opposite state, the one a press asks for: an enabled
            // addon shows the disabled string.
            holder.btnToggle.setText(R.string.addon_disabled);
        } else {
            holder.textStatusBadge.setText(R.string.addon_disabled);
            holder.textStatusBadge.setBackgroundResource(R.drawable.bg_badge_torrent);
            holder.textStatusBadge.setTextColor(holder.itemView.getResources().getColor(R.color.badge_torrent_text));
            holder.btnToggle.setText(R.string.addon_enabled);
        }

        // Applied on each bind, so a recycled holder gets it again for its new row.
        TvFocusHelper.attachFocusScale(holder.btnToggle);
        TvFocusHelper.attachFocusScale(holder.btnRemove);

        // The listener captures the addon bound here; rebinding a recycled holder replaces it, so
        // a press always reports the card's current addon.
        holder.btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onToggleEnabled(addon);
            }
        });

        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRemoveAddon(addon);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textName;
        final TextView textVersion;
        final TextView textStatusBadge;
        final TextView textDesc;
        final TextView textUrl;
        final Button btnToggle;
        final Button btnRemove;

        ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_addon_name);
            textVersion = itemView.findViewById(R.id.text_addon_version);
            textStatusBadge = itemView.findViewById(R.id.text_addon_status_badge);
            textDesc = itemView.findViewById(R.id.text_addon_desc);
            textUrl = itemView.findViewById(R.id.text_addon_url);
            btnToggle = itemView.findViewById(R.id.btn_toggle_addon);
            btnRemove = itemView.findViewById(R.id.btn_remove_addon);
        }
    }
}
