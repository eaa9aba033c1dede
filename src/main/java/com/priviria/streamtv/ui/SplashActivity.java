/*
 * Plays a bundled opening video while the content preloader warms up, then moves to HomeActivity a
 * single time. It leaves once the video has ended and the preload counts as finished, or as soon
 * as the player reports an error, or when a six-second deadline fires, whichever comes first. Both
 * the preloader listener and the player's end-of-video callback go through maybeProceed. A flag in
 * proceed lets the switch and the cleanup happen only once.
 */
package com.priviria.streamtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.store.AddonStore;

public class SplashActivity extends Activity {

    /**
     * Upper bound in milliseconds: after 6000 ms the deadline proceeds even if the video or the
     * preload is still running.
     */
    private static final long MAX_SPLASH_MS = 6000;

    private StartupContentPreloader preloader;
    private AddonStore addonStore;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * proceeded makes proceed one-shot; openingFinished records that the video is done.
     */
    private boolean proceeded = false;
    private boolean openingFinished = false;

    private ExoPlayer openingPlayer;
    private PlayerView openingPlayerView;

    private final StartupContentPreloader.Listener preloadListener = new StartupContentPreloader.Listener() {
        @Override
        public void onSnapshotUpdated() {
            maybeProceed();
        }
    };

    private final Runnable deadlineRunnable = new Runnable() {
        @Override
        public void run() {
            // The deadline skips the preload check and goes straight to proceed.
            openingFinished = true;
            proceed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        openingPlayerView = findViewById(R.id.player_splash_opening);
        prepareOpeningVideo();

        preloader = StartupContentPreloader.getInstance(this);
        addonStore = AddonStore.getInstance(this);
        // The listener is added before start so no update from this run is missed; a preloader
        // already complete from an earlier run sends none, and maybeProceed then reads its state
        // when the video ends.
        preloader.addListener(preloadListener);

        preloader.start();
        handler.postDelayed(deadlineRunnable, MAX_SPLASH_MS);
    }

    private void prepareOpeningVideo() {
        openingPlayer = new ExoPlayer.Builder(this).build();
        openingPlayerView.setPlayer(openingPlayer);

        openingPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    openingFinished = true;
                    maybeProceed();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // On a playback error the app moves on at once, without waiting for the preload.
                proceed();
            }
        });

        Uri videoUri = RawResourceDataSource.buildRawResourceUri(R.raw.casaflix_opening);
        openingPlayer.setMediaItem(MediaItem.fromUri(videoUri));
        openingPlayer.prepare();
        openingPlayer.play();
    }

    private void maybeProceed() {
        // The preload counts as done if it was invalidated, if both of its snapshots exist, or if
        // there are no addons to load from.
        boolean preloadFinished = preloader.isInvalidated()
                || preloader.isInitialLoadComplete()
                || addonStore.getAddons().isEmpty();

        // E.g. if the video ends first this returns, and a later snapshot update retries; if both
        // snapshots arrive first, the STATE_ENDED callback triggers the move.
        if (!proceeded && openingFinished && preloadFinished) {
            proceed();
        }
    }

    private void proceed() {
        // Also skips when the activity is already finishing or destroyed, so a late callback does
        // nothing.
        if (proceeded || isFinishing() || isDestroyed()) return;
        proceeded = true;
        // Removes the pending deadline so it cannot fire after the switch.
        handler.removeCallbacks(deadlineRunnable);
        releaseOpeningPlayer();

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void releaseOpeningPlayer() {
        if (openingPlayerView != null) {
            // Detaches the view before the player is released; nulling the player makes a second
            // call, as from onDestroy, a no-op.
            openingPlayerView.setPlayer(null);
        }
        if (openingPlayer != null) {
            openingPlayer.release();
            openingPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (preloader != null) {
            // The preloader is a long-lived singleton, so the listener is removed here or it would
            // keep calling into this finished activity.
            preloader.removeListener(preloadListener);
        }
        handler.removeCallbacks(deadlineRunnable);
        releaseOpeningPlayer();
        super.onDestroy();
    }
}
