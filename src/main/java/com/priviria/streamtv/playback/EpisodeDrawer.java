/*
 * Shows a centred dialog that lists a show's episodes by season and plays the one the user picks.
 * Seasons from the metadata are sorted into a spinner. Each spinner selection refills the
 * visibleVideos list that the RecyclerView adapter reads, sorts it by episode number and refreshes
 * the rows. The previous and next buttons only move the spinner. Clicking an episode whose release
 * date is not in the future dismisses the dialog and passes that video to the listener.
 */
package com.priviria.streamtv.playback;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.EpisodeRelease;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.ui.ImageLoader;
import com.priviria.streamtv.ui.SynopsisTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

final class EpisodeDrawer {
    /**
     * Called after the dialog has been dismissed, with the video the user chose.
     */
    interface Listener { void onSelect(Models.VideoRef video); }

    static void show(PlayerActivity activity, Models.MetaDetails meta, Models.VideoRef current,
                     Listener listener) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player_episodes);
        Window window = dialog.getWindow();
        // Without a window the dialog is never shown and no listener is set.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A dim amount of zero leaves the player behind the drawer undimmed.
        window.setDimAmount(0f);
        window.setGravity(Gravity.CENTER);
        // The casts truncate: a 1920x1080 display gives 1267 by 928 pixels.
        int drawerWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.66f);
        int drawerHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.86f);
        window.setLayout(drawerWidth, drawerHeight);

        // The TreeSet removes duplicates and sorts ascending, so videos in seasons 2, 1, 2 give
        // spinner entries 1 and 2.
        TreeSet<Integer> seasonSet = new TreeSet<>();
        for (Models.VideoRef video : meta.getVideos()) {
            if (video != null && video.getSeason() != null) seasonSet.add(video.getSeason());
        }
        List<Integer> seasons = new ArrayList<>(seasonSet);
        // The value -1 marks "no seasons": it is labelled "Episódios", and the filter below treats
        // it as "show every video".
        if (seasons.isEmpty()) seasons.add(-1);
        List<String> seasonLabels = new ArrayList<>();
        for (Integer season : seasons) {
            seasonLabels.add(season < 0 ? "Episódios" : "Temporada " + season);
        }

        Spinner seasonPicker = dialog.findViewById(R.id.episode_drawer_season);
        seasonPicker.setPopupBackgroundDrawable(
                new ColorDrawable(Color.rgb(20, 23, 28)));
        // Only the drop-down rows are restyled, with left alignment, 16 dp and 20 dp side padding
        // and the same dark colour as the popup.
        ArrayAdapter<String> seasonAdapter = new ArrayAdapter<String>(
                activity, R.layout.item_player_season, seasonLabels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                float d = activity.getResources().getDisplayMetrics().density;
                // Multiplying by density converts dp to pixels, for example 16 dp at density 2.0
                // gives 32 px.
                view.setPadding(Math.round(16 * d), 0, Math.round(20 * d), 0);
                view.setBackgroundColor(Color.rgb(20, 23, 28));
                return view;
            }
        };
        seasonAdapter.setDropDownViewResource(R.layout.item_player_season);
        seasonPicker.setAdapter(seasonAdapter);

        RecyclerView list = dialog.findViewById(R.id.episode_drawer_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Shared between the adapter and the season listener; the listener rewrites it and then
        // notifies the adapter.
        List<Models.VideoRef> visibleVideos = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    @NonNull @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                        int viewType) {
                        View item = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_player_episode, parent, false);
                        // ViewHolder is abstract, so an empty subclass is used, and each bind
                        // looks its views up again.
                        return new RecyclerView.ViewHolder(item) {};
                    }

                    @Override
                    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                                  int position) {
                        Models.VideoRef video = visibleVideos.get(position);
                        ((TextView) holder.itemView.findViewById(R.id.player_episode_title))
                                .setText((video.getEpisode() == null ? "" : video.getEpisode() + ". ")
                                        + video.getTitle());
                        String releaseValue = video.getReleased();
                        // A future episode shows the availability text with its formatted date;
                        // other episodes show the formatted date, or the raw value if it does not
                        // parse.
                        boolean futureEpisode = EpisodeRelease.isFuture(releaseValue);
                        ((TextView) holder.itemView.findViewById(R.id.player_episode_release))
                                .setText(futureEpisode
                                        ? activity.getString(R.string.episode_available_on,
                                        EpisodeRelease.format(releaseValue))
                                        : EpisodeRelease.format(releaseValue));
                        SynopsisTranslator.show(
                                (TextView) holder.itemView.findViewById(R.id.player_episode_description),
                                video.getDescription());
                        ImageLoader.getInstance().load(video.getThumbnail(),
                                (ImageView) holder.itemView.findViewById(R.id.player_episode_image),
                                R.drawable.placeholder_poster, 224, 140);
                        // A locked row stays in the list but is drawn at half opacity, and its
                        // click does nothing.
                        boolean locked = EpisodeRelease.isFuture(releaseValue);
                        holder.itemView.setAlpha(locked ? 0.5f : 1f);
                        holder.itemView.setOnClickListener(clicked -> {
                            if (!locked) {
                                // The dialog is dismissed before the listener runs, so the
                                // callback starts from a closed drawer.
                                dialog.dismiss();
                                listener.onSelect(video);
                            }
                        });
                    }

                    @Override
                    public int getItemCount() { return visibleVideos.size(); }
                };
        list.setAdapter(adapter);
        seasonPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs for each selection, including the initial one set below, and is what first
                // fills the list.
                visibleVideos.clear();
                int seasonNumber = seasons.get(position);
                for (Models.VideoRef video : meta.getVideos()) {
                    // Videos without a usable id are skipped. With a real season, seasonless
                    // videos are left out; with -1, every video with an id is shown.
                    if (video != null && video.getVideoId() != null
                            && !video.getVideoId().trim().isEmpty()
                            && (seasonNumber == -1 || (video.getSeason() != null
                            && video.getSeason() == seasonNumber))) {
                        visibleVideos.add(video);
                    }
                }
                // A missing episode number sorts as Integer.MAX_VALUE, so such videos go last; the
                // sort is stable, so ties keep their metadata order.
                Collections.sort(visibleVideos, (left, right) ->
                        Integer.compare(left.getEpisode() == null ? Integer.MAX_VALUE : left.getEpisode(),
                                right.getEpisode() == null ? Integer.MAX_VALUE : right.getEpisode()));
                adapter.notifyDataSetChanged();
                // Each season change starts at the top of the list.
                list.scrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Clamped at the first season; selecting the same position again triggers no refill.
        dialog.findViewById(R.id.episode_drawer_previous).setOnClickListener(v ->
                seasonPicker.setSelection(Math.max(0, seasonPicker.getSelectedItemPosition() - 1)));
        // Clamped at the last season, with the same effect.
        dialog.findViewById(R.id.episode_drawer_next).setOnClickListener(v ->
                seasonPicker.setSelection(Math.min(seasons.size() - 1,
                        seasonPicker.getSelectedItemPosition() + 1)));
        // indexOf gives -1 when the current video's season is absent or null, so the drawer falls
        // back to the first entry.
        int initial = current != null && current.getSeason() != null
                ? seasons.indexOf(current.getSeason()) : -1;
        seasonPicker.setSelection(Math.max(0, initial));
        dialog.show();
        // The same fractions of the display metrics are applied again once the dialog is showing.
        window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.66f),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.86f));
    }
}
