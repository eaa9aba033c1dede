/*
 * Binds a RecyclerView of continue-watching entries. Each card shows a title, an optional
 * subtitle, remaining-time text, a percentage bar and a thumbnail, and a click reports the bound
 * entry to the listener. Entries missing a readable title or any image are sent to a shared
 * metadata backfiller. When the backfiller returns an updated entry, the adapter replaces the
 * matching row by content reference and video id and rebinds only that row. The adapter owns the
 * list, and setProgressList replaces it wholesale.
 */
package com.priviria.streamtv.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.model.VodIdHelper;
import com.priviria.streamtv.store.VodMetadataBackfiller;

import java.util.ArrayList;
import java.util.List;

public class VodProgressAdapter extends RecyclerView.Adapter<VodProgressAdapter.ViewHolder> {

    public interface OnProgressClickListener {
        void onProgressClick(Models.VodProgress progress);
    }

    private final List<Models.VodProgress> progressList = new ArrayList<>();
    private final OnProgressClickListener listener;
    /**
     * Obtained lazily, because a Context only becomes available with the first parent or bound
     * view.
     */
    private VodMetadataBackfiller backfiller;

    public VodProgressAdapter(OnProgressClickListener listener) {
        this.listener = listener;
        // Stable ids, taken from getItemId, let RecyclerView match rows across full refreshes.
        setHasStableIds(true);
    }

    private void ensureBackfiller(Context context) {
        if (backfiller == null && context != null) {
            backfiller = VodMetadataBackfiller.getInstance(context);
        }
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter; null
     * empties it.
     */
    public void setProgressList(List<Models.VodProgress> newList) {
        progressList.clear();
        if (newList != null) {
            progressList.addAll(newList);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < progressList.size()) {
            Models.VodProgress p = progressList.get(position);
            // The id is the hash of the content path joined to the video id with "::", so the same
            // episode keeps its id across refreshes.
            return (p.getContentRef().toPath() + "::" + p.getVideoId()).hashCode();
        }
        return RecyclerView.NO_ID;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ensureBackfiller(parent.getContext());
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Models.VodProgress item = progressList.get(position);
        ensureBackfiller(holder.itemView.getContext());

        VodIdHelper.ParsedId parsed = VodIdHelper.parse(item.getVideoId(), item.getContentRef().getId());
        // A title that is only a raw id counts as missing, so such an entry shows a loading text
        // and triggers a backfill.
        boolean hasRealTitle = item.getTitle() != null && !item.getTitle().trim().isEmpty() && !VodIdHelper.isRawId(item.getTitle());
        // Either a thumbnail or a poster is enough; the thumbnail is preferred below.
        boolean hasThumb = (item.getThumbnailUrl() != null && !item.getThumbnailUrl().trim().isEmpty()) ||
                           (item.getPosterUrl() != null && !item.getPosterUrl().trim().isEmpty());

        String displayTitle;
        String displaySubtitle = item.getSubtitle();
        String thumbUrl = item.getThumbnailUrl();
        if (thumbUrl == null || thumbUrl.trim().isEmpty()) {
            thumbUrl = item.getPosterUrl();
        }

        if (hasRealTitle) {
            displayTitle = item.getTitle();
        } else {
            displayTitle = "Carregando…";
            // Without a real title, an episode still gets its formatted episode code as subtitle
            // when none was stored.
            if ((displaySubtitle == null || displaySubtitle.trim().isEmpty()) && parsed.isEpisode()) {
                displaySubtitle = parsed.formatEpisodeCode();
            }
        }

        holder.textTitle.setText(displayTitle);
        if (displaySubtitle != null && !displaySubtitle.trim().isEmpty()) {
            holder.textSubtitle.setText(displaySubtitle);
            holder.textSubtitle.setVisibility(View.VISIBLE);
        } else {
            holder.textSubtitle.setVisibility(View.GONE);
        }

        long pos = item.getPositionMs();
        long dur = item.getDurationMs();
        
        String remainingText = FormatHelper.formatRemaining(pos, dur);
        String progressTimeText;
        // When the helper returns an empty remaining-time string, only the progress text is shown.
        if (!remainingText.isEmpty()) {
            progressTimeText = remainingText + " · " + FormatHelper.formatProgress(pos, dur);
        } else {
            progressTimeText = FormatHelper.formatProgress(pos, dur);
        }
        holder.textTime.setText(progressTimeText);

        if (dur > 0) {
            // Integer percentage capped at 100: 1,500,000 ms watched of 3,000,000 gives 50, and a
            // position past the end gives 100. A zero or negative duration shows an empty bar.
            int pct = (int) Math.min(100, (pos * 100 / dur));
            holder.barProgress.setProgress(pct);
        } else {
            holder.barProgress.setProgress(0);
        }

        // Carrega a miniatura; sem URL, mostra o placeholder
        if (thumbUrl != null && !thumbUrl.trim().isEmpty()) {
            ImageLoader.getInstance().load(thumbUrl, holder.imgThumb, R.drawable.placeholder_poster, 320, 180);
        } else {
            // Setting the placeholder replaces whatever image a recycled view last showed.
            holder.imgThumb.setTag(null);
            holder.imgThumb.setImageResource(R.drawable.placeholder_poster);
        }

        // Called on every bind, but it replaces the view's focus listener, so repeated binds do
        // not stack listeners.
        TvFocusHelper.attachFocusScale(holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the entry captured at bind time. A backfill triggers a rebind, which
                    // installs a listener holding the updated entry.
                    listener.onProgressClick(item);
                }
            }
        });

        if (!hasRealTitle || !hasThumb) {
            if (backfiller != null) {
                backfiller.requestBackfill(item, new VodMetadataBackfiller.Callback() {
                    @Override
                    public void onMetadataBackfilled(Models.VodProgress updated) {
                        // Matches on content reference and video id rather than position, because
                        // the list may have been replaced or reordered while the request was
                        // pending. Only the first match is updated and rebound.
                        if (updated == null) return;
                        for (int i = 0; i < progressList.size(); i++) {
                            Models.VodProgress existing = progressList.get(i);
                            if (existing.getContentRef().equals(updated.getContentRef()) &&
                                existing.getVideoId().equals(updated.getVideoId())) {
                                progressList.set(i, updated);
                                notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return progressList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgThumb;
        final ProgressBar barProgress;
        final TextView textTitle;
        final TextView textSubtitle;
        final TextView textTime;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgThumb = itemView.findViewById(R.id.img_progress_thumb);
            barProgress = itemView.findViewById(R.id.bar_progress);
            textTitle = itemView.findViewById(R.id.text_progress_title);
            textSubtitle = itemView.findViewById(R.id.text_progress_subtitle);
            textTime = itemView.findViewById(R.id.text_progress_time);
        }
    }
}
