/*
 * Exercises live TV from the Home live tab into full-screen PlayerActivity: tuning from the
 * preview, zapping with channel and D-pad keys, numeric tuning, the diagnostics panel, the channel
 * list with categories and favourites, and the error overlay's retry, source and next-channel
 * buttons. Each test installs the "bestcine" add-on, reaches the live tab through openLiveTab,
 * then presses keys through Remote. Loading, tuning and store writes all finish asynchronously, so
 * the tests poll with runUntil instead of asserting at once. ChannelStore's singleton holds
 * favourites and channel order, shared between the test and the activities.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.AddonStore;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 20: full-screen live in PlayerActivity, tuned from the Live tab. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    /**
     * The application context, used to reach the ChannelStore and AddonStore singletons the
     * activities also use.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final Remote remote = new Remote();

    @Test
    public void tunesFromThePreviewThenZapsDialsListsByCategoryAndShowsDiagnostics() throws Exception {
        StandIns.install("bestcine");
        HomeActivity home = openLiveTab();
        PlayerView preview = home.findViewById(R.id.player_view_live_preview);
        // The preview must already be playing before Center is pressed, because the full-screen
        // player takes over that same player instead of opening a new one.
        assertTrue(remote.runUntil(() -> preview.getPlayer() != null && preview.getPlayer().isPlaying(), 10_000));

        // Center on the focused first row, which openLiveTab guarantees, opens PlayerActivity for
        // that channel.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Activity player = remote.top();
        assertTrue(player instanceof PlayerActivity);
        assertTrue(remote.runUntil(() -> "Canal Notícias 24".equals(text(player, R.id.tv_live_channel_name)), 5_000));
        assertEquals("1", text(player, R.id.tv_live_channel_number));
        // The preview's player carries on full screen (LivePlayerHandoff), without reconnecting.
        assertTrue(ShadowLog.getLogsForTag("Media3PlayerManager").stream()
                .anyMatch(log -> log.msg.startsWith("Adopted live player from preview handoff")));
        // Full screen lifts the preview's 720p cap.
        ExoPlayer adopted = (ExoPlayer) ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        // A maxVideoHeight of Integer.MAX_VALUE means no height limit is left on the adopted
        // player's track selector.
        assertEquals(Integer.MAX_VALUE,
                ((DefaultTrackSelector) adopted.getTrackSelector()).getParameters().maxVideoHeight);

        // Channel Up and D-pad Down each step forward one channel in the list.
        remote.press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertPlaying(player, "Cine Clássicos", "ch=cineclassicos");
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying(player, "Esporte Total HD", "ch=esportetotal");
        // D-pad Up and Channel Down each step back one, landing on the first channel again. Only
        // the end state is checked.
        remote.press(KeyEvent.KEYCODE_DPAD_UP);
        remote.press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertPlaying(player, "Canal Notícias 24", "ch=noticias24");

        // Pressing 4 shows the digit in the numeric banner. After 1 s the old channel is still on,
        // so the tune is held past that time for more digits. Then channel 4 plays and the banner
        // hides.
        remote.press(KeyEvent.KEYCODE_4);
        assertEquals("4", text(player, R.id.banner_numeric_tune));
        remote.run(1_000);
        assertEquals("Canal Notícias 24", text(player, R.id.tv_live_channel_name));
        assertPlaying(player, "Mundo Infantil", "ch=mundoinfantil");
        assertEquals(View.GONE, player.findViewById(R.id.banner_numeric_tune).getVisibility());

        // Info toggles the diagnostics panel. The source label and the 320x180 resolution come
        // from the add-on's HLS stream for this channel.
        remote.press(KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, player.findViewById(R.id.panel_diagnostics).getVisibility());
        assertEquals("BestCine TV (local) (HLS)", text(player, R.id.tv_diag_source));
        assertEquals("320x180", text(player, R.id.tv_diag_resolution));
        remote.press(KeyEvent.KEYCODE_INFO);
        assertEquals(View.GONE, player.findViewById(R.id.panel_diagnostics).getVisibility());

        // The channel list and its categories: every channel, favourites, and the groups.
        player.findViewById(R.id.btn_live_channels).performClick();
        // Running 500 ms lets the overlay appear and its adapter fill with all five channels.
        remote.run(500);
        RecyclerView channels = player.findViewById(R.id.rv_channels);
        assertEquals(View.VISIBLE, player.findViewById(R.id.overlay_channels_container).getVisibility());
        assertEquals(5, channels.getAdapter().getItemCount());
        remote.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Arrays.asList("Todos", "Favoritos", "Esportes", "Filmes e Séries", "Cultura e Variedades",
                "Notícias", "Infantis"), labels(player.findViewById(R.id.rv_categories)));
        // Right returns to the channels, where Menu toggles the favourite of the focused channel,
        // the first one. The store write is polled because it completes later.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote.press(KeyEvent.KEYCODE_MENU);
        Models.ContentRef first = ref("bestcine:noticias24");
        assertTrue(remote.runUntil(() -> ChannelStore.getInstance(app).isFavorite(first), 3_000));
        // Left, Down, Center picks "Favoritos", so the list narrows to the one favourite. The next
        // Center tunes to it and closes the overlay.
        remote.press(KeyEvent.KEYCODE_DPAD_LEFT);
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, channels.getAdapter().getItemCount());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, player.findViewById(R.id.overlay_channels_container).getVisibility());
        assertPlaying(player, "Canal Notícias 24", "ch=noticias24");

        // The live bar's star turns at once with the favourite it toggles.
        ImageButton star = player.findViewById(R.id.btn_live_favorite);
        // getCreatedFromResId reveals which drawable the star shows. The click changes it at once,
        // while the store change is only awaited after.
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(R.drawable.ic_star_empty, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(remote.runUntil(() -> !ChannelStore.getInstance(app).isFavorite(first), 3_000));
        // Closed here because this class has no @After hook.
        remote.close();
    }

    @Test
    public void aFailingStreamOffersRetryAnotherSourceAndTheNextChannel() throws Exception {
        StandIns.install("bestcine");
        // The stored channel order puts the broken channel first, so a next channel exists.
        ChannelStore.getInstance(app).setChannelOrder(List.of(ref("bestcine:musicabrasil").toPath()));
        HomeActivity home = openLiveTab();
        RecyclerView rows = home.findViewById(R.id.recycler_live_channels);
        // The fifth row is the channel whose stream fails. It is focused so that Center tunes it.
        rows.getChildAt(4).requestFocus();
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Activity player = remote.top();
        View error = player.findViewById(R.id.overlay_error_container);
        assertTrue(remote.runUntil(() -> error.getVisibility() == View.VISIBLE, 10_000));
        assertEquals("Música Brasil", text(player, R.id.tv_live_channel_name));
        assertEquals("Falha ao Sintonizar", text(player, R.id.tv_error_title));

        // Retry hides the overlay right away, and the overlay comes back once the new attempt also
        // fails.
        player.findViewById(R.id.btn_error_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(remote.runUntil(() -> error.getVisibility() == View.VISIBLE, 10_000));

        player.findViewById(R.id.btn_error_select_source).performClick();
        View sources = player.findViewById(R.id.overlay_sources_container);
        assertTrue(remote.runUntil(() -> sources.getVisibility() == View.VISIBLE, 5_000));
        // This channel has one source. Choosing it with Center closes the list and fails again.
        assertEquals(1, ((RecyclerView) player.findViewById(R.id.rv_sources)).getAdapter().getItemCount());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, sources.getVisibility());
        assertTrue(remote.runUntil(() -> error.getVisibility() == View.VISIBLE, 10_000));
        // Next channel moves to "Canal Notícias 24" and clears the error.
        player.findViewById(R.id.btn_error_next_channel).performClick();
        assertPlaying(player, "Canal Notícias 24", "ch=noticias24");
        assertEquals(View.GONE, error.getVisibility());
        remote.close();
    }

    /**
     * Starts HomeActivity and clicks the live tab. It waits until five rows are laid out and the
     * first has focus, so the first key press lands on row 0.
     */
    private HomeActivity openLiveTab() {
        HomeActivity home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));
        home.findViewById(R.id.tab_live).performClick();
        RecyclerView rows = home.findViewById(R.id.recycler_live_channels);
        assertTrue(remote.runUntil(() -> rows.getChildCount() == 5 && rows.getChildAt(0).hasFocus(), 10_000));
        return home;
    }

    /**
     * Builds a "tv" ContentRef under the first installed add-on's installation id, the form
     * ChannelStore keys favourites and order by. This needs at least one add-on installed.
     */
    private Models.ContentRef ref(String id) {
        String addon = AddonStore.getInstance(app).getAddons().get(0).getInstallationId();
        return Models.ContentRef.of(addon, "tv", id);
    }

    /** The live bar names the channel and the player plays its stream. */
    private void assertPlaying(Activity player, String name, String stream) {
        PlayerView view = player.findViewById(R.id.player_view);
        assertTrue(name, remote.runUntil(() -> name.equals(text(player, R.id.tv_live_channel_name))
                && uri(view.getPlayer()).contains(stream) && view.getPlayer().isPlaying(), 5_000));
    }

    private static String uri(Player player) {
        // Returns "" for a null player, no current item, or an item without local configuration,
        // so polling never throws before the player is ready.
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the children currently laid out, so categories scrolled off screen are not
     * listed.
     */
    private static List<String> labels(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.text_chip_label)).getText().toString());
        }
        return out;
    }
}
