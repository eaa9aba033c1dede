/*
 * Opens Home, installs add-ons, seeds one progress record, and checks the Home tab's carousel,
 * progress, suggestion and top-10 rows. It then tries the featured page's favourite, details and
 * play buttons. Carousel paging is timed against SystemClock, so a turn that comes too early is
 * told apart from the 7 s one. Every button is pressed through focus and DPAD_CENTER by click(),
 * so each must be focusable. Details and play both open VodDetailsActivity for the same series
 * ref.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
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
import org.robolectric.annotation.GraphicsMode;

/** Job 6: the Home tab's carousel, continue-watching, suggestion and top-10 rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void showsRowsTurnsTheCarouselAndActsOnItsTitle() throws Exception {
        HomeActivity home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));
        StandIns.install("cinemeta", "topstreaming");
        Models.ContentRef watched = Models.ContentRef.of("imdb", "movie", "tt9900008");
        VodProgressStore.getInstance(app).saveProgress(watched, "tt9900008", 60_000L, 600_000L,
                "Operação Tempestade", null, null, null);
        // The Home tab is clicked only after the install and the seed, and the assertions below
        // expect rows that reflect both.
        click(home.findViewById(R.id.tab_home));
        RecyclerView carousel = home.findViewById(R.id.home_new);
        LinearLayout topRows = home.findViewById(R.id.home_top_rows);
        assertTrue(remote.runUntil(() -> carousel.getAdapter().getItemCount() > 0, 5000));
        // The carousel turns 7 s (on the app's clock) after it is filled. The fill is seen a step
        // of the remote after it happens, and a step that renders the tab can take half a second.
        long shown = SystemClock.uptimeMillis();
        LinearLayoutManager pages = (LinearLayoutManager) carousel.getLayoutManager();
        // Waits until more than 6 s have passed since the fill was seen, then requires page 0 to
        // still show. The next 3 s window covers the 7 s turn plus the render lag noted above.
        assertTrue(remote.runUntil(() -> SystemClock.uptimeMillis() - shown > 6000, 8000));
        assertEquals(0, pages.findFirstVisibleItemPosition());
        assertTrue(remote.runUntil(() -> pages.findFirstVisibleItemPosition() == 1, 3000));
        // Of the four children, indices 0 and 2 are the header texts checked below.
        assertTrue(remote.runUntil(() -> topRows.getChildCount() == 4, 5000));

        // The newest movies and series interleaved: a first page of 4 movies, and the 3 series.
        assertEquals(7, carousel.getAdapter().getItemCount());
        assertEquals("Planeta Azul Profundo", text(pages.findViewByPosition(1), R.id.home_feature_title));
        RecyclerView progress = home.findViewById(R.id.home_progress);
        assertEquals("Operação Tempestade", text(progress.getChildAt(0), R.id.text_progress_title));
        assertEquals(7, ((RecyclerView) home.findViewById(R.id.home_suggestions)).getAdapter().getItemCount());
        assertEquals("Top 10 Hoje · Filmes", ((TextView) topRows.getChildAt(0)).getText().toString());
        assertEquals("Top 10 Hoje · Séries", ((TextView) topRows.getChildAt(2)).getText().toString());

        View page = pages.findViewByPosition(1);
        Models.ContentRef series = Models.ContentRef.of("imdb", "series", "tt9900103");
        // The favourite button changes to a check mark and records the series in ChannelStore.
        click(page.findViewById(R.id.home_feature_favorite));
        assertEquals("✓", text(page, R.id.home_feature_favorite));
        assertTrue(ChannelStore.getInstance(app).isFavorite(series));

        click(page.findViewById(R.id.home_feature_details));
        Activity details = remote.top();
        assertEquals(VodDetailsActivity.class, details.getClass());
        assertEquals(series, details.getIntent().getSerializableExtra("extra_content_ref"));
        View detailsPage = details.findViewById(R.id.scroll_details);
        assertTrue(remote.runUntil(() -> detailsPage.getVisibility() == View.VISIBLE, 5000));
        // BACK must return to the same Home instance, and 500 ms passes before the next click.
        remote.press(KeyEvent.KEYCODE_BACK);
        assertEquals(home, remote.top());
        remote.run(500);

        // Play opens the same page set to play at once, which keeps the details hidden.
        click(pages.findViewByPosition(1).findViewById(R.id.home_feature_play));
        Activity autoplay = remote.top();
        assertEquals(VodDetailsActivity.class, autoplay.getClass());
        assertEquals(series, autoplay.getIntent().getSerializableExtra("extra_content_ref"));
        TextView title = autoplay.findViewById(R.id.text_details_title);
        // The title arriving proves the page loaded its metadata while the details scroll stays
        // GONE.
        assertTrue(remote.runUntil(() -> "Planeta Azul Profundo".contentEquals(title.getText()), 5000));
        assertEquals(View.GONE, autoplay.findViewById(R.id.scroll_details).getVisibility());
    }

    /**
     * Focus must be taken first, so a button that cannot take focus fails here instead of the key
     * press landing elsewhere.
     */
    private void click(View view) {
        assertTrue(view.requestFocus());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
