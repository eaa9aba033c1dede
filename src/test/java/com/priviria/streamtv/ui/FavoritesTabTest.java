/*
 * Seeds one progress record, opens Home, and checks the Favorites tab both before and after a
 * channel is favourited on the Live tab. The favourite is made through focus moves and a long
 * press on the Remote. Then the Favorites tab, clicked again and given 300 ms, must show the
 * channel section, hide the empty message, list exactly that channel, and open it in
 * PlayerActivity. The ChannelStore favourite set and the VodProgressStore record are the state
 * these steps share.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.PlayerActivity;
import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.VodProgressStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 22: the Favorites tab lists favourite channels and what is left to watch. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {

    @Test
    public void showsTheChannelFavouritedOnTheLiveTabAndContinueWatching() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandIns.install("bestcine");
        // The arguments are ref, video id, position 30 s, duration 6_720_000 ms, title, two nulls
        // and poster URL; the title is what the card must show.
        VodProgressStore.getInstance(app).saveProgress(Models.ContentRef.of("imdb", "movie", "tt9900001"),
                "tt9900001", 30_000L, 6_720_000L, "O Farol do Fim do Mundo", null, null,
                Device.addonServer().baseUrl() + "/media/poster-1.png");
        Remote remote = new Remote();
        HomeActivity home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));

        home.findViewById(R.id.tab_favorites).performClick();
        // With no favourite channels yet, the whole channel section is hidden rather than shown
        // empty.
        assertEquals(View.GONE, home.findViewById(R.id.section_fav_channels).getVisibility());
        RecyclerView progress = home.findViewById(R.id.recycler_fav_progress);
        remote.run(300);
        assertEquals("O Farol do Fim do Mundo",
                ((TextView) progress.getChildAt(0).findViewById(R.id.text_progress_title)).getText().toString());

        home.findViewById(R.id.tab_live).performClick();
        RecyclerView rows = home.findViewById(R.id.recycler_live_channels);
        // Five rows with focus on the first are both needed before the key presses, because the
        // presses move focus on from row 0.
        assertTrue(remote.runUntil(() -> rows.getChildCount() == 5 && rows.getChildAt(0).hasFocus(), 10_000));
        // Two DOWN presses move focus to the third row, so the channel favourited, and later
        // named, is the one at that position.
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Held once the preview has moved to the focused row (after 700 ms), which redraws it.
        remote.run(1_500);
        remote.longPress(KeyEvent.KEYCODE_DPAD_CENTER);

        home.findViewById(R.id.tab_favorites).performClick();
        remote.run(300);
        // After one favourite, the section shows and the empty message hides.
        assertEquals(View.VISIBLE, home.findViewById(R.id.section_fav_channels).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.text_fav_empty).getVisibility());
        RecyclerView favourites = home.findViewById(R.id.recycler_fav_channels);
        assertEquals(1, favourites.getChildCount());
        View row = favourites.getChildAt(0);
        assertEquals("Esporte Total HD", ((TextView) row.findViewById(R.id.text_channel_name)).getText().toString());

        // Clicking the favourite opens the live player, whose channel name must match within 5 s.
        row.performClick();
        remote.run(300);
        Activity player = remote.top();
        assertTrue(player instanceof PlayerActivity);
        assertTrue(remote.runUntil(() -> "Esporte Total HD".equals(
                ((TextView) player.findViewById(R.id.tv_live_channel_name)).getText().toString()), 5_000));
        remote.close();
    }
}
