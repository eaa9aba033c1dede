/*
 * Binds a list of stream sources to rows that show a name, a transport badge, a summary line and
 * an optional warning, and reports clicks to a listener. The adapter owns its list: setSources
 * copies the given entries and rebinds every row. Row text prefers the parsed trait summary and
 * falls back to the raw description. The badge style depends on whether the source is playable, a
 * torrent, or some other transport.
 */
package com.priviria.streamtv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.SourceTraits;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a stream source list.
 * Shows the source name, transport badge, and descriptive text.
 * Distinguishes playable sources from torrent and otherwise unsupported sources,
 * which get a warning line.
 */
public class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.ViewHolder> {

    /** Callback for source selection. */
    public interface OnSourceClickListener {
        void onSourceClick(Models.StreamSource source);
    }

    private final List<Models.StreamSource> sources = new ArrayList<>();
    private final OnSourceClickListener listener;

    public SourceAdapter(OnSourceClickListener listener) {
        this.listener = listener;
        // Stable ids come from getItemId, which derives each one from the source id's hash code.
        setHasStableIds(true);
    }

    public void setSources(List<Models.StreamSource> newSources) {
        sources.clear();
        if (newSources != null) sources.addAll(newSources);
        // This is a full refresh: every row is rebound, with no per-item change events.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // A position out of range gets NO_ID instead of throwing.
        if (position >= 0 && position < sources.size()) {
            // The int hash widens to long, so equal source ids always give equal item ids across
            // rebinds.
            return sources.get(position).getSourceId().hashCode();
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stream_source, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Models.StreamSource src = sources.get(position);

        // An empty name falls back to a 1-based label, so position 0 shows "Fonte 1".
        holder.textName.setText(src.getName().isEmpty() ? "Fonte " + (position + 1) : src.getName());

        // Use parsed SourceTraits for richer info; fall back to normalized raw description.
        SourceTraits traits = SourceTraits.parse(src);
        String formatted = traits.formatSummary();
        if (formatted != null && !formatted.isEmpty()) {
            holder.textDesc.setText(formatted);
        } else {
            // Collapse line breaks and their surrounding whitespace into a single separator.
            String normalized = src.getDescription()
                    .replaceAll("\\s*\\n+\\s*", "  \u00b7  ")
                    .trim();
            holder.textDesc.setText(normalized);
        }

        // Transport badge
        Models.StreamTransport transport = src.getTransport();
        boolean playable = src.isPlayable();

        // Playable is checked first, so a playable source gets the playable badge and no warning
        // whatever its transport, torrent included.
        if (playable) {
            holder.textTransport.setText(transport.name());
            holder.textTransport.setBackgroundResource(R.drawable.bg_badge_playable);
            holder.textTransport.setTextColor(
                    holder.itemView.getResources().getColor(R.color.badge_hls_text));
            // Visibility is set in every branch because holders are recycled and may still carry a
            // warning from an earlier row.
            holder.textWarning.setVisibility(View.GONE);
        } else if (transport == Models.StreamTransport.TORRENT) {
            holder.textTransport.setText(R.string.torrent_badge);
            holder.textTransport.setBackgroundResource(R.drawable.bg_badge_torrent);
            holder.textTransport.setTextColor(
                    holder.itemView.getResources().getColor(R.color.badge_torrent_text));
            holder.textWarning.setText(R.string.torrent_warning_body);
            holder.textWarning.setVisibility(View.VISIBLE);
        } else {
            holder.textTransport.setText(transport.name());
            holder.textTransport.setBackgroundResource(R.drawable.bg_badge_torrent);
            holder.textTransport.setTextColor(
                    holder.itemView.getResources().getColor(R.color.badge_torrent_text));
            holder.textWarning.setText("Transporte não suportado pelo player nativo.");
            holder.textWarning.setVisibility(View.VISIBLE);
        }

        // Focus border overlay via TvFocusHelper.
        TvFocusHelper.attachFocusBorder(holder.itemView);
        // The lambda captures this row's source, so a recycled holder reports the source from its
        // latest bind, and a null listener makes the click do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onSourceClick(src);
        });
    }

    @Override
    public int getItemCount() { return sources.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textName;
        final TextView textTransport;
        final TextView textDesc;
        final TextView textWarning;

        ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_source_name);
            textTransport = itemView.findViewById(R.id.text_source_transport);
            textDesc = itemView.findViewById(R.id.text_source_desc);
            textWarning = itemView.findViewById(R.id.text_source_warning);
        }
    }
}
