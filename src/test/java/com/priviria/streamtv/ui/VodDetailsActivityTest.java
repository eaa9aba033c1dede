/*
 * Checks VodDetailsActivity for a movie and for a series, each opened by an intent that carries
 * the content reference as JSON. Other tests reuse openDetails to reach a loaded details page. The
 * movie test reads metadata, related titles, logo and backdrop, then toggles the favourite button
 * against ChannelStore. The series test switches seasons and checks that a future episode is
 * dimmed and ignores a click. It then saves progress in VodProgressStore and expects Resume to
 * replace Watch.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.VodProgressStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The details page of a movie and of a series, opened as other screens open it. */
@RunWith(RobolectricTestRunner.class)
public class VodDetailsActivityTest {

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    /**
     * Builds the intent with EXTRA_CONTENT_REF_JSON set to ContentRef.toJson as a string. It
     * returns only once scroll_details is visible, which the tests treat as a loaded page, and
     * fails after 10 s.
     */
    public static Activity openDetails(Remote remote, String type, String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodDetailsActivity.class)
                .putExtra(VodDetailsActivity.EXTRA_CONTENT_REF_JSON,
                        Models.ContentRef.of("imdb", type, id).toJson().toString());
        Activity details = remote.start(intent);
        assertTrue("details loaded", remote.runUntil(
                () -> details.findViewById(R.id.scroll_details).getVisibility() == View.VISIBLE, 10_000));
        return details;
    }

    @Test
    public void movieShowsItsMetadataRelatedTitlesAndTogglesFavourite() throws Exception {
        StandIns.install("cinemeta");
        Activity details = openDetails(remote, "movie", "tt9900001");
        RecyclerView related = details.findViewById(R.id.recycler_details_related);
        ImageView logo = details.findViewById(R.id.img_details_logo);
        // Related titles and the logo arrive after the page itself, so the test waits for both
        // before reading the screen.
        assertTrue(remote.runUntil(() -> related.getAdapter().getItemCount() > 0
                && logo.getVisibility() == View.VISIBLE, 10_000));

        String screen = remote.screenText();
        // Each string must appear somewhere in the screen text. The failure message prints the
        // whole screen to show what was there instead.
        for (String shown : new String[] {"2024", "IMDb 7.8", "112 min", "Drama • Suspense",
                "Um faroleiro isolado recebe sinais estranhos", "Helena Duarte",
                "Marcos Vieira, Ana Lúcia Prado, Tomás Rezende", "Brasil",
                "Melhor Direção no Festival do Litoral", "Títulos relacionados", "A Última Estação"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        // The logo stands in for the title; the backdrop is drawn.
        assertEquals(View.GONE, details.findViewById(R.id.text_details_title).getVisibility());
        assertNotNull(((ImageView) details.findViewById(R.id.img_details_backdrop)).getDrawable());
        // The watch entry carries the same "> " prefix that marks the current season in the popup
        // below.
        assertTrue(screen.contains("> Assistir agora"));

        Models.ContentRef ref = Models.ContentRef.of("imdb", "movie", "tt9900001");
        // Right moves from watch to the favourite button, and each center press flips it between a
        // check mark and +. A new ChannelStore is created for each check to read the stored state.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("\u2713", ((TextView) details.findViewById(R.id.btn_details_favorite)).getText().toString());
        assertTrue(new ChannelStore(details).isFavorite(ref));
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("+", ((TextView) details.findViewById(R.id.btn_details_favorite)).getText().toString());
        assertTrue(!new ChannelStore(details).isFavorite(ref));
    }

    @Test
    public void seriesPicksSeasonsDimsTheFutureEpisodeAndOffersResume() throws Exception {
        StandIns.install("cinemeta");
        Activity details = openDetails(remote, "series", "tt9900101");
        // Before any season is picked, season 1 is shown and the watch button offers episode 1.
        assertTrue(remote.screenText().contains("> Assistir episódio 1"));
        assertTrue(remote.screenText().contains("1. O Primeiro Eco"));

        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        String popup = remote.screenText();
        // The popup lists the seasons with season 1 marked. Down then center picks season 2 and
        // closes the popup.
        assertTrue(popup, popup.contains("popup:\n> Temporada 1\n  Temporada 2\n"));
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(remote.popup());
        String season2 = remote.screenText();
        assertTrue(season2, season2.contains("> Temporada 2"));
        assertTrue(season2.contains("3. O Último Eco"));
        assertTrue(season2.contains("Disponível em "));

        RecyclerView rail = details.findViewById(R.id.recycler_episodes);
        // Rail children 1 and 2 are season 2's second and third episodes. The third, shown with an
        // availability date, is drawn at half alpha.
        assertEquals(1f, rail.getChildAt(1).getAlpha(), 0f);
        assertEquals(0.5f, rail.getChildAt(2).getAlpha(), 0f);
        // The future episode ignores a click: no source lookup, no player.
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down enters the rail, then two Rights move focus to child 2, the future episode.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(rail.getChildAt(2), remote.focusedView());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // 500 ms gives any reaction time to happen. No dialog and the same top activity show that
        // the click did nothing.
        remote.run(500);
        assertNull(remote.dialog());
        assertEquals(details, remote.top());

        // The player saves progress in S1E2; the page offers to resume it.
        Models.ContentRef ref = Models.ContentRef.of("imdb", "series", "tt9900101");
        // 600,000 of 2,400,000 ms is a quarter of the way in. The video id names season 1 episode
        // 2, which the button shows as T1 E2.
        VodProgressStore.getInstance(details).saveProgress(ref, "tt9900101:1:2", 600_000, 2_400_000);
        // The open page picks up the saved progress within 300 ms, without being reopened.
        remote.run(300);
        TextView resume = details.findViewById(R.id.btn_details_resume);
        assertEquals(View.VISIBLE, resume.getVisibility());
        assertEquals("Continuar T1 E2", resume.getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.btn_details_watch).getVisibility());
    }
}
