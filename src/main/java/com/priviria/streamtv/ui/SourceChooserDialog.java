/*
 * Shows a dialog that fetches the stream sources for one content item and plays the one the user
 * picks. onCreate wires the views and the adapter, then calls loadStreams. loadStreams asks the
 * repository asynchronously and hands the result back on the main thread to displayStreams.
 * displayStreams puts only playable sources in the list and uses a banner or a message to account
 * for the rest. Picking a row runs handleSourceSelected, which saves the choice, caches it in
 * SourceProbe and opens PlayerActivity. dismiss cancels the shared token so a pending fetch is
 * told to stop.
 */
package com.priviria.streamtv.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.AddonCallback;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.addons.CancellationToken;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.PlayerActivity;
import com.priviria.streamtv.playback.SourceProbe;
import com.priviria.streamtv.store.ChannelStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Modal that lists all available stream sources for an item.
 * Filters out torrent / external sources that cannot be played natively,
 * showing an explanatory banner instead. Selecting a playable
 * source launches PlayerActivity immediately.
 */
public class SourceChooserDialog extends Dialog {

    private final Models.ContentRef contentRef;
    private final Models.VideoRef videoRef;
    /**
     * Passed unchanged into the PlaybackRequest, so playback starts from this offset in
     * milliseconds.
     */
    private final long startPositionMs;
    private final AddonRepository repository;
    /**
     * One token for the life of this dialog: passed to the stream fetch and cancelled in dismiss.
     */
    private final CancellationToken cancelToken = new CancellationToken();
    /**
     * The repository callback is re-posted through this main-looper handler, so view updates run
     * on the UI thread whatever thread delivered the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ProgressBar progressSources;
    private TextView textEmpty;
    private View bannerTorrent;
    private RecyclerView recyclerSources;
    private SourceAdapter adapter;

    public SourceChooserDialog(Context context,
                                Models.ContentRef contentRef,
                                Models.VideoRef videoRef,
                                long startPositionMs,
                                AddonRepository repository) {
        super(context, R.style.Theme_StreamTV_Dialog);
        this.contentRef = contentRef;
        this.videoRef = videoRef;
        this.startPositionMs = startPositionMs;
        this.repository = repository;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_source_chooser);

        progressSources = findViewById(R.id.progress_sources);
        textEmpty = findViewById(R.id.text_sources_empty);
        bannerTorrent = findViewById(R.id.banner_torrent_notice);
        recyclerSources = findViewById(R.id.recycler_sources);
        Button btnClose = findViewById(R.id.btn_close_sources);

        btnClose.setOnClickListener(v -> dismiss());
        TvFocusHelper.attachFocusScale(btnClose);

        recyclerSources.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row clicks come back to handleSourceSelected, and displayStreams hands the adapter only
        // playable sources.
        adapter = new SourceAdapter(this::handleSourceSelected);
        recyclerSources.setAdapter(adapter);

        // The fetch starts only after every view is found, because displayStreams touches those
        // views when the result arrives.
        loadStreams();
    }

    private void loadStreams() {
        // Resets the views to the loading state: spinner on, message and banner hidden until a
        // result decides them.
        progressSources.setVisibility(View.VISIBLE);
        textEmpty.setVisibility(View.GONE);
        bannerTorrent.setVisibility(View.GONE);

        // Uses the video id when there is one and it is non-empty, else the content id, else an
        // empty string; e.g. a videoRef with id "" and a contentRef with id "abc" gives "abc".
        String effectiveVideoId = (videoRef != null && !videoRef.getVideoId().isEmpty())
                ? videoRef.getVideoId()
                : (contentRef != null ? contentRef.getId() : "");

        repository.getStreamsAsync(contentRef, effectiveVideoId, cancelToken,
                new AddonCallback<List<Models.StreamSource>>() {
                    @Override
                    public void onResult(AddonResult<List<Models.StreamSource>> result) {
                        mainHandler.post(() -> {
                            // The result can arrive after the dialog is gone; returning here keeps
                            // it from touching views of a closed window.
                            if (!isShowing()) return;
                            displayStreams(result);
                        });
                    }
                });
    }

    private void displayStreams(AddonResult<List<Models.StreamSource>> result) {
        progressSources.setVisibility(View.GONE);

        // A null result, a failure, null data or an empty list all land in this message branch.
        if (result == null || !result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
            textEmpty.setVisibility(View.VISIBLE);
            // Message priority: the result's empty reason, then the error's message, then a fixed
            // fallback text.
            String msg = (result != null && result.getEmptyReason() != null)
                    ? result.getEmptyReason()
                    : (result != null && result.getError() != null)
                            ? result.getError().getMessage()
                            : "Nenhuma fonte disponível.";
            textEmpty.setText(msg);
            return;
        }

        // Separate playable vs non-playable for informative display.
        List<Models.StreamSource> allSources = result.getData();
        List<Models.StreamSource> playable = new ArrayList<>();
        int unsupported = 0;
        for (Models.StreamSource s : allSources) {
            if (s.isPlayable()) {
                playable.add(s);
            } else {
                unsupported++;
            }
        }

        // Only playable sources become rows; the unsupported ones are counted but never listed.
        adapter.setSources(playable);

        // E.g. 5 sources with 2 playable gives 2 rows and a visible banner; 3 sources with none
        // playable also shows the banner, plus the message below reporting 3 hidden.
        if (unsupported > 0) {
            bannerTorrent.setVisibility(View.VISIBLE);
        }

        if (playable.isEmpty()) {
            textEmpty.setVisibility(View.VISIBLE);
            textEmpty.setText("Nenhuma fonte reproduzível neste aparelho (" + unsupported + " torrent/externas ocultas).");
        }
    }

    private void handleSourceSelected(Models.StreamSource source) {
        if (source.isPlayable()) {
            // Persist the user preference for this content.
            try {
                // A failed write of the preferred source is ignored, and playback still starts.
                ChannelStore.getInstance(getContext()).setPreferredSourceId(contentRef, source.getPreferenceKey());
            } catch (IOException ignored) {
            }

            // Put the selected source into the SourceProbe cache, then launch.
            String vid = (videoRef != null && !videoRef.getVideoId().isEmpty())
                    ? videoRef.getVideoId()
                    : (contentRef != null ? contentRef.getId() : "");
            // Keyed by the same content and video id pair that loadStreams computed for the fetch.
            SourceProbe.putCachedSource(contentRef, vid, source);

            Models.PlaybackRequest req = new Models.PlaybackRequest(
                    contentRef,
                    videoRef,
                    source,
                    Models.PlaybackMode.VOD,
                    startPositionMs
            );

            Intent intent = new Intent(getContext(), PlayerActivity.class);
            try {
                // The request travels as a JSON string; if building the JSON fails, the request
                // object itself goes under the same key instead.
                intent.putExtra("playback_request", req.toJson().toString());
            } catch (JSONException ignored) {
                intent.putExtra("playback_request", req);
            }
            // The object form is added under a second key in every case, whether or not the JSON
            // form worked.
            intent.putExtra("playback_request_serializable", req);
            getContext().startActivity(intent);
            // Dismissing after the launch also cancels the fetch token through the overridden
            // dismiss.
            dismiss();
        } else {
            // Torrent / other unsupported transport — show a toast.
            if (source.getTransport() == Models.StreamTransport.TORRENT) {
                Toast.makeText(getContext(),
                        R.string.torrent_warning_body,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(),
                        "Transporte " + source.getTransport().name() + " não suportado diretamente.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void dismiss() {
        // Cancels before the window closes so an in-flight fetch is told to stop; a result that
        // still arrives is dropped by the isShowing check.
        cancelToken.cancel();
        super.dismiss();
    }
}
