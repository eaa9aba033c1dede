/*
 * Exercises ChannelStore, which keeps favourites, channel order, the last channel, the active
 * category and preferred sources in channel_state.json. Each check writes through one store and
 * reads back through a new ChannelStore, so it proves what reached the file and not just memory.
 * Listeners are told only about calls that change something. A file that fails to parse blocks
 * every write with an IOException until recoverCorruptedState(true) is called.
 */
package com.priviria.streamtv.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.priviria.streamtv.model.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Favourites, channel order, preferred sources and the rest of channel_state.json. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The three refs share one installation and type and differ only by id, so their paths differ
     * only in the last part.
     */
    private final Models.ContentRef news = Models.ContentRef.of("inst-1", "tv", "noticias");
    private final Models.ContentRef cine = Models.ContentRef.of("inst-1", "tv", "cine");
    private final Models.ContentRef kids = Models.ContentRef.of("inst-1", "tv", "infantil");

    @Test
    public void favouritesKeepTheirOrderAcrossRestartsAndOnlyChangesNotify() throws Exception {
        ChannelStore store = new ChannelStore(app);
        List<String> notified = new ArrayList<>();
        // Collects one entry for each notification, so the count shows how many calls changed the
        // favourites.
        store.addListener(() -> notified.add("changed"));
        store.toggleFavorite(cine);
        store.toggleFavorite(news);
        store.toggleFavorite(kids);
        store.toggleFavorite(news);
        // Five calls give four changes: cine, news and kids are added, then news is removed.
        // Setting cine, which is already a favourite, changes nothing and does not notify.
        store.setFavorite(cine, true);
        assertEquals(4, notified.size());
        store.setLastChannel(news);
        // A null category is stored and read back as an empty string.
        store.setActiveCategory(null);

        ChannelStore reopened = new ChannelStore(app);
        // Favourites come back in the order they were first added, with news left out because it
        // was removed.
        assertEquals(Arrays.asList(cine, kids), new ArrayList<>(reopened.getFavorites()));
        assertFalse(reopened.isFavorite(news));
        assertFalse(reopened.isFavorite(null));
        assertEquals(news, reopened.getLastChannel());
        assertEquals("", reopened.getActiveCategory());
    }

    @Test
    public void orderIsKeptAsGivenAndPreferredSourcesAreClearedOnlyWhereTheyStillMatch() throws Exception {
        ChannelStore store = new ChannelStore(app);
        // The empty entry is dropped, but the duplicate and the given order are kept, so the list
        // comes back as cine, news, cine.
        store.setChannelOrder(Arrays.asList(cine.toPath(), "", news.toPath(), cine.toPath()));
        assertEquals(Arrays.asList(cine.toPath(), news.toPath(), cine.toPath()), new ChannelStore(app).getChannelOrder());
        // Null clears the saved order instead of failing.
        store.setChannelOrder(null);
        assertTrue(new ChannelStore(app).getChannelOrder().isEmpty());

        store.setPreferredSourceId(news, "hls-720");
        store.setPreferredSourceId(cine, "hls-1080");
        store.setPreferredSourceId(kids, "mp4");
        // A blank id removes the preference instead of storing whitespace.
        store.setPreferredSourceId(kids, "  ");
        assertNull(store.getPreferredSourceId(kids));
        // A preference is cleared only where the stored id equals the given one. News still holds
        // hls-720, so it is cleared; cine holds hls-1080, not old-choice, so it stays.
        store.clearPreferredSourceIdsIfMatching(Map.of(news.toPath(), "hls-720", cine.toPath(), "old-choice"));
        ChannelStore reopened = new ChannelStore(app);
        assertNull(reopened.getPreferredSourceId(news));
        assertEquals("hls-1080", reopened.getPreferredSourceId(cine));
    }

    @Test
    public void anUnreadableFileBlocksChangesUntilRecoveryIsConfirmed() throws Exception {
        // A truncated JSON array that cannot be parsed.
        Files.write(new File(app.getFilesDir(), "channel_state.json").toPath(),
                "{\"favorites\": [".getBytes(StandardCharsets.UTF_8));
        ChannelStore store = new ChannelStore(app);
        assertTrue(store.hasLoadError());
        try {
            store.toggleFavorite(news);
            fail();
        } catch (IOException expected) {
            // The refused toggle left nothing in memory either.
            assertFalse(store.isFavorite(news));
        }
        // False does not confirm the recovery, so the load error and the block remain.
        store.recoverCorruptedState(false);
        assertTrue(store.hasLoadError());
        // Confirming starts from empty state: writes are saved again, and there are no favourites
        // afterwards.
        store.recoverCorruptedState(true);
        store.setPreferredSourceId(news, "hls-720");
        assertEquals("hls-720", new ChannelStore(app).getPreferredSourceId(news));
        assertEquals(Collections.emptySet(), new ChannelStore(app).getFavorites());
    }
}
