/*
 * Shows a list of episode refs as cards with title, description, release text, thumbnail and watch
 * progress. setEpisodes replaces the list. refresh rebinds every row without changing the list, so
 * new values from the ProgressProvider appear. Episodes whose release lies in the future are
 * dimmed and ignore clicks; clicks on the others go to the click listener.
 */
package com.priviria.streamtv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.EpisodeRelease;
import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    /**
     * The adapter's own copy of the episodes; only setEpisodes replaces its contents.
     */
    private final List<Models.VideoRef> episodes = new ArrayList<>();
    private final OnEpisodeClickListener listener;
    /**
     * Queried by video id on every bind. It may be null, in which case no progress is shown.
     */
    private final ProgressProvider progressProvider;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(Models.VideoRef episode);
    }

    public interface ProgressProvider {
        Models.VodProgress getProgress(String videoId);
    }

    public EpisodeAdapter(OnEpisodeClickListener listener, ProgressProvider progressProvider) {
        this.listener = listener;
        this.progressProvider = progressProvider;
        setHasStableIds(true);
    }

    public void setEpisodes(List<Models.VideoRef> newEpisodes) {
        episodes.clear();
        if (newEpisodes != null) {
            episodes.addAll(newEpisodes);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows in place, keeping their ids and focus, for example after playback progress
     * has changed. An empty list skips the call.
     */
    public void refresh() {
        if (!episodes.isEmpty()) {
            notifyItemRangeChanged(0, episodes.size());
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the video id's hash code. Positions outside the list get NO_ID.
        if (position >= 0 && position < episodes.size()) {
            return episodes.get(position).getVideoId().hashCode();
        }
        return RecyclerView.NO_ID;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_episode_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Models.VideoRef ep = episodes.get(position);

        // Falls back to the 1-based list position when the episode has no number, so the third
        // item becomes 3.
        int number = ep.getEpisode() != null ? ep.getEpisode() : position + 1;
        holder.textTitle.setText(EpisodeCardText.title(ep.getTitle(), number));
        String description = ep.getDescription();
        // A null description is passed on as an empty string, and other descriptions are trimmed.
        SynopsisTranslator.show(
                holder.textDescription,
                description != null ? description.trim() : "");

        String release = ep.getReleased();
        // Computed once and reused for the release text, the dimming and the click guard.
        final boolean unavailable = EpisodeRelease.isFuture(release);
        // No date hides the line. A future date uses the episode_available_on string with the
        // formatted date, and any other date shows the formatted date alone.
        if (release == null || release.isEmpty()) {
            holder.textRelease.setText("");
            holder.textRelease.setVisibility(View.GONE);
        } else {
            holder.textRelease.setText(unavailable
                    ? holder.itemView.getContext().getString(
                            R.string.episode_available_on,
                            EpisodeRelease.format(release))
                    : EpisodeRelease.format(release));
            holder.textRelease.setVisibility(View.VISIBLE);
        }

        ImageLoader.getInstance().load(
                ep.getThumbnail(),
                holder.imgThumb,
                R.drawable.placeholder_poster,
                480, 264
        );

        Models.VodProgress progress = progressProvider != null
                ? progressProvider.getProgress(ep.getVideoId()) : null;
        // Progress shows only for a started, unfinished episode with a known duration. A zero
        // position, a missing duration or a completed entry all fall to the else branch, which
        // also clears views recycled from another row.
        boolean hasProgress = progress != null
                && progress.getPositionMs() > 0
                && progress.getDurationMs() > 0
                && !progress.isCompleted();
        if (hasProgress) {
            // Progress bar works in tenths of a percent (0..1000)
            int permille = (int) Math.min(1000, Math.max(0,
                    progress.getPositionMs() * 1000 / progress.getDurationMs()));
            // For example, 1,800,000 ms watched of 3,600,000 gives 1,800,000 * 1000 / 3,600,000 =
            // 500. The clamp holds a position past the duration at 1000.
            holder.barProgress.setProgress(permille);
            holder.barProgress.setVisibility(View.VISIBLE);
            String remaining = FormatHelper.formatRemainingShort(
                    progress.getPositionMs(), progress.getDurationMs());
            holder.textTime.setText(remaining);
            // formatRemainingShort returns an empty string once the position reaches the duration,
            // and that hides the label.
            holder.textTime.setVisibility(remaining.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            holder.barProgress.setVisibility(View.GONE);
            holder.textTime.setText("");
            holder.textTime.setVisibility(View.GONE);
        }

        TvFocusHelper.attachFocusBorder(holder.itemView);
        // Rows are recycled, so the alpha has to be reset to 1 for released episodes after it was
        // set to half for an unreleased one.
        holder.itemView.setAlpha(unavailable ? 0.5f : 1f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!unavailable && listener != null) {
                    listener.onEpisodeClick(ep);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgThumb;
        final TextView textTime;
        final ProgressBar barProgress;
        final TextView textTitle;
        final TextView textDescription;
        final TextView textRelease;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgThumb = itemView.findViewById(R.id.img_episode_thumb);
            textTime = itemView.findViewById(R.id.text_episode_time);
            barProgress = itemView.findViewById(R.id.bar_episode_progress);
            textTitle = itemView.findViewById(R.id.text_episode_title);
            textDescription = itemView.findViewById(R.id.text_episode_description);
            textRelease = itemView.findViewById(R.id.text_episode_release);
        }
    }
}
