/*
 * Checks that the Live tab's rows show number, name and the current programme, that the preview
 * player follows focus only after a delay, and that a long press favourites the focused channel.
 * openLiveTab is public and static so other tests reuse the same setup. The preview is identified
 * by the URI of the PlayerView's current media item, so channels are told apart by the query
 * parameter in the stream URL.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.ChannelStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Job 19: the Live tab's rows, the debounced preview of the focused row, long press to favourite. */
@RunWith(RobolectricTestRunner.class)
public class LiveTabTest {

    /** Installs the live add-on and opens Home on its Live tab. */
    public static HomeActivity openLiveTab(Remote remote) throws Exception {
        // Installed before Home starts; the tab is then clicked directly, with no key presses.
        StandIns.install("bestcine");
        HomeActivity home = (HomeActivity) remote.start(
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.tab_live).performClick();
        return home;
    }

    @Test
    public void rowsShowNumberNameAndGuideThenTheFocusedChannelPreviewsAndLongPressFavourites() throws Exception {
        Remote remote = new Remote();
        HomeActivity home = openLiveTab(remote);
        RecyclerView rows = home.findViewById(R.id.recycler_live_channels);
        // The guide (the XMLTV stand-in) names what is on now; before it arrives the row shows the category.
        assertTrue(remote.runUntil(() -> rows.getChildCount() == 5 && Arrays.asList("Jornal da Manhã",
                "Giro de Notícias").contains(text(rows.getChildAt(0), R.id.text_channel_category)), 20_000));
        assertEquals("1", text(rows.getChildAt(0), R.id.text_channel_number));
        assertEquals("Canal Notícias 24", text(rows.getChildAt(0), R.id.text_channel_name));
        assertEquals("Cine Clássicos", text(rows.getChildAt(1), R.id.text_channel_name));

        PlayerView preview = home.findViewById(R.id.player_view_live_preview);
        assertTrue(remote.runUntil(() -> playing(preview).contains("ch=noticias24"), 5_000));
        // Right after DPAD_DOWN the strip shows the new name while the preview still plays the
        // first channel. Only within the next 1.5 s does it switch.
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(rows.getChildAt(1).hasFocus());
        assertEquals("Cine Clássicos", ((TextView) home.findViewById(R.id.text_preview_strip_name)).getText().toString());
        assertTrue(playing(preview).contains("ch=noticias24"));
        assertTrue(remote.runUntil(() -> playing(preview).contains("ch=cineclassicos"), 1_500));

        // The ref is taken from adapter index 1, the focused row. A favourites count of 1 shows
        // that the long press added nothing else.
        remote.longPress(KeyEvent.KEYCODE_DPAD_CENTER);
        ChannelStore channels = ChannelStore.getInstance(home);
        Models.ContentRef cine = ((ChannelAdapter) rows.getAdapter()).getChannels().get(1).getContentRef();
        assertTrue(channels.isFavorite(cine));
        assertEquals(1, channels.getFavorites().size());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.img_channel_favorite).getVisibility());
        remote.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns "" when there is no player, no current item or no local configuration, so it can be
     * polled before the preview has started.
     */
    private static String playing(PlayerView view) {
        Player player = view.getPlayer();
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
    }
}
