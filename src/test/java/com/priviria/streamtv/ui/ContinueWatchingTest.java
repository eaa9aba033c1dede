/*
 * Drives one flow through Home, the player and VodProgressStore, all sharing the same store
 * singleton and Remote, so the steps must run in order. A series record is seeded with no title or
 * artwork, and a movie is started from an intent holding a JSON playback request plus title and
 * poster extras. The store is then polled to see progress written during play and again on
 * leaving. Home's progress row and the Favorites tab are read next, the series record must have
 * gained its title and images, and clicking the first card must reopen the player at or past the
 * saved position.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.PlayerActivity;
import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.VodProgressStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Job 15: progress saved by the player, continue-watching rows, resume, metadata backfill. */
@RunWith(RobolectricTestRunner.class)
public class ContinueWatchingTest {

    /**
     * The store is queried with these refs; the movie's video id equals its own id, while the
     * series episode uses a colon-separated id.
     */
    private static final Models.ContentRef MOVIE = Models.ContentRef.of("imdb", "movie", "tt9900001");
    private static final Models.ContentRef SERIES = Models.ContentRef.of("imdb", "series", "tt9900101");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new Remote for each test instance, released by close() after every test.
     */
    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void progressSavedWhilePlayingAndOnStopShowsInTheRowsAndResumesThere() throws Exception {
        // Installed before anything starts, so the add-ons exist when Home and the player first
        // look for them.
        StandIns.install("cinemeta", "frostview");
        VodProgressStore store = VodProgressStore.getInstance(context);
        // A record without title or thumbnail, as an older version saved them.
        store.saveProgress(SERIES, "tt9900101:1:2", 30_000, 3_000_000);
        remote.start(new Intent(context, HomeActivity.class));

        Models.StreamSource source = new Models.StreamSource("", "FrostView 1080p Dublado", "", Models.StreamTransport.HTTPS,
                Device.addonServer().baseUrl() + "/media/sample.mp4?q=1080p", null, null,
                Collections.<String, String>emptyMap(), Collections.<Models.SubtitleSource>emptyList(),
                Models.BehaviorHints.empty(), null);
        // The request has start position 0 and carries no title, so the movie card's title later
        // comes from the extra_vod_title extra.
        remote.start(new Intent(context, PlayerActivity.class)
                .putExtra("playback_request", new Models.PlaybackRequest(MOVIE, null, source, Models.PlaybackMode.VOD, 0).toJson().toString())
                .putExtra("extra_vod_title", "O Farol do Fim do Mundo")
                .putExtra("extra_vod_poster_url", Device.addonServer().baseUrl() + "/media/poster-1.png"));
        // The first save must appear within 8 s of play; its position is kept as the baseline for
        // the next check.
        assertTrue(remote.runUntil(() -> store.getProgress(MOVIE, "tt9900001") != null, 8000));
        long firstSave = store.getProgress(MOVIE, "tt9900001").getPositionMs();
        // Needs a later save at least 9 s past the first within 14 s, which shows saving happens
        // during play and not only on stop. For example, a first save at 2_000 ms needs a record
        // at 11_000 ms or more.
        assertTrue("saved again while playing", remote.runUntil(
                () -> store.getProgress(MOVIE, "tt9900001").getPositionMs() >= firstSave + 9_000, 14000));
        // Playback moves on for 1.5 s before the position is read, so the value saved on stop is
        // later than the last periodic save.
        remote.run(1500);
        long shown = player().getCurrentPosition();
        remote.press(KeyEvent.KEYCODE_BACK);
        remote.press(KeyEvent.KEYCODE_BACK);
        assertTrue(remote.runUntil(() -> remote.top() instanceof HomeActivity, 3000));
        Models.VodProgress saved = store.getProgress(MOVIE, "tt9900001");
        // The save made on leaving must not be behind the position read just before, and the
        // stored duration must be 20 s within 500 ms.
        assertTrue("saved on stop", saved.getPositionMs() >= shown);
        assertEquals(20_000, saved.getDurationMs(), 500);

        // Home's row: the movie first, then the series episode with its title and artwork filled in.
        RecyclerView row = remote.top().findViewById(R.id.home_progress);
        // Waits for both cards and for the series title, which can only appear once metadata has
        // been fetched for the record seeded without one.
        assertTrue(remote.runUntil(() -> row.getChildCount() == 2
                && "Vale dos Ecos".equals(cardText(row, 1, R.id.text_progress_title)), 8000));
        assertEquals("O Farol do Fim do Mundo", cardText(row, 0, R.id.text_progress_title));
        // The id "tt9900101:1:2" gives season 1 and episode 2, joined with the episode's title by
        // middle dots.
        assertEquals("T1 · E2 · A Casa Fechada", cardText(row, 1, R.id.text_progress_subtitle));
        // The backfill is written back to the store, not only shown on the card.
        Models.VodProgress filled = store.getProgress(SERIES, "tt9900101:1:2");
        assertTrue(filled.getThumbnailUrl().endsWith("media/background-1.png"));
        assertTrue(filled.getPosterUrl().endsWith("media/poster-1.png"));

        // The Favorites tab shows the same row.
        remote.top().findViewById(R.id.tab_favorites).performClick();
        remote.run(500);
        RecyclerView favorites = remote.top().findViewById(R.id.recycler_fav_progress);
        assertEquals("O Farol do Fim do Mundo", cardText(favorites, 0, R.id.text_progress_title));

        // Resume starts where it stopped.
        favorites.getChildAt(0).performClick();
        // Waits up to 10 s for real playback. The position check then proves the player began from
        // the saved offset rather than from 0.
        assertTrue(remote.runUntil(() -> remote.top() instanceof PlayerActivity && player() != null && player().isPlaying(), 10000));
        assertTrue(player().getCurrentPosition() >= saved.getPositionMs());
    }

    /**
     * Reads the PlayerView of whatever activity is on top, so it only works while PlayerActivity
     * is on top; the calls above guard it with an instanceof check first.
     */
    private Player player() {
        return ((PlayerView) remote.top().findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * Asserts the child exists, so a missing card fails as "card N" instead of a
     * NullPointerException; index is the visible child position.
     */
    private static String cardText(RecyclerView row, int index, int id) {
        View card = row.getChildAt(index);
        assertNotNull("card " + index, card);
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
