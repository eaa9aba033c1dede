/*
 * Checks LiveCatalogStore, which saves a CuratedLiveCatalog through the app Context and hands it
 * back only while it suits the installed add-ons. The fingerprint summarises the enabled add-ons,
 * and a matching catalog comes back whole. With a different set, loadCompatible keeps channels
 * whose add-on is still enabled and serves streams, clears their pins and takes the new
 * fingerprint. If no channel remains it returns null. clearStalePreferredSources applies the same
 * rule to pins held in ChannelStore.
 */
package com.priviria.streamtv.live;

import static com.priviria.streamtv.live.CuratedLiveCatalogTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.ChannelStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The saved curated catalog is tied to the add-ons it was scanned with. */
@RunWith(RobolectricTestRunner.class)
public class LiveCatalogStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * inst-1 offers the stream resource for tv, so the catalog's channels, all under inst-1, stay
     * playable; inst-2 offers only meta.
     */
    private final Models.AddonDescriptor tv = addon("inst-1", "org.tv", "stream", true);
    private final Models.AddonDescriptor films = addon("inst-2", "org.films", "meta", true);

    @Test
    public void fingerprintCountsEnabledAddonsInAnyOrder() {
        // The fingerprint ignores list order and ends with a colon and the count of enabled
        // add-ons.
        String both = LiveCatalogStore.fingerprint(Arrays.asList(tv, films));
        assertEquals(both, LiveCatalogStore.fingerprint(Arrays.asList(films, tv)));
        assertTrue(both, both.endsWith(":2"));
        // A disabled add-on adds nothing, so this list gives the same fingerprint as the tv add-on
        // alone.
        String one = LiveCatalogStore.fingerprint(Arrays.asList(tv, addon("inst-2", "org.films", "meta", false)));
        assertEquals(LiveCatalogStore.fingerprint(Collections.singletonList(tv)), one);
        // The manifest id takes part, so changing only that changes the fingerprint.
        assertNotEquals(one, LiveCatalogStore.fingerprint(Collections.singletonList(addon("inst-1", "org.tv2", "stream", true))));
        // Null is treated as an empty list, which gives a zero count.
        assertEquals(Integer.toHexString("".hashCode()) + ":0", LiveCatalogStore.fingerprint(null));
    }

    @Test
    public void anotherAddonSetKeepsOnlyChannelsStillStreamedAndForgetsTheirPinnedSources() throws Exception {
        LiveCatalogStore store = new LiveCatalogStore(app);
        List<Models.AddonDescriptor> scanned = Collections.singletonList(tv);
        store.save(new CuratedLiveCatalog(LiveCatalogStore.fingerprint(scanned), 7L, Arrays.asList(
                entry("noticias", "Canal Notícias 24", LiveChannelGroup.NEWS, "canal noticias 24"),
                entry("cine", "Cine Clássicos", LiveChannelGroup.MOVIES_SERIES, "cine classicos"))));

        // A second store instance sees the saved catalog, and with the same add-ons the pins
        // survive.
        CuratedLiveCatalog same = new LiveCatalogStore(app).loadCompatible(scanned);
        assertEquals("src-cine", same.getChannels().get(0).getPreferredSourceId());

        List<Models.AddonDescriptor> now = Arrays.asList(tv, films);
        // Adding the films add-on changes the fingerprint. The catalog comes back under the new
        // fingerprint with its original scan time and both channels, but with every pin cleared.
        CuratedLiveCatalog other = store.loadCompatible(now);
        assertEquals(LiveCatalogStore.fingerprint(now), other.getAddonFingerprint());
        assertEquals(7L, other.getScannedAtMs());
        assertEquals(2, other.getChannels().size());
        assertNull(other.getChannels().get(0).getPreferredSourceId());
        assertNull(other.getChannels().get(1).getPreferredSourceId());

        // The channels' add-on disabled, or serving no streams: nothing survives.
        assertNull(store.loadCompatible(Arrays.asList(addon("inst-1", "org.tv", "stream", false), films)));
        // With inst-1 reduced to meta, its channels can no longer be streamed, so nothing survives
        // and null is returned.
        assertNull(store.loadCompatible(Arrays.asList(addon("inst-1", "org.tv", "meta", true), films)));
        try {
            // Saving an empty catalog throws IOException and leaves the earlier save in place, as
            // the reload of two channels shows.
            store.save(new CuratedLiveCatalog("x", 1L, Collections.emptyList()));
            fail();
        } catch (IOException expected) {
            assertEquals(2, store.loadCompatible(scanned).getChannels().size());
        }
    }

    @Test
    public void staleSourcesPinnedByTheCatalogAreClearedOnlyWhenTheAddonsChanged() throws Exception {
        LiveCatalogStore store = new LiveCatalogStore(app);
        List<Models.AddonDescriptor> scanned = Collections.singletonList(tv);
        store.save(new CuratedLiveCatalog(LiveCatalogStore.fingerprint(scanned), 7L, Arrays.asList(
                entry("noticias", "Canal Notícias 24", LiveChannelGroup.NEWS, "canal noticias 24"),
                entry("cine", "Cine Clássicos", LiveChannelGroup.MOVIES_SERIES, "cine classicos"))));
        ChannelStore channels = new ChannelStore(app);
        Models.ContentRef news = Models.ContentRef.of("inst-1", "tv", "noticias");
        Models.ContentRef cine = Models.ContentRef.of("inst-1", "tv", "cine");
        // One pin equals the catalog's own src- value; the other has a different value.
        channels.setPreferredSourceId(news, "src-noticias");
        channels.setPreferredSourceId(cine, "chosen-by-hand");

        // With the add-ons unchanged, nothing is cleared.
        store.clearStalePreferredSources(scanned, channels);
        assertEquals("src-noticias", channels.getPreferredSourceId(news));
        // After the add-ons change, only the pin that still equals the catalog's recorded source
        // is removed, and the pin with another value is kept.
        store.clearStalePreferredSources(Arrays.asList(tv, films), channels);
        assertNull(channels.getPreferredSourceId(news));
        assertEquals("chosen-by-hand", channels.getPreferredSourceId(cine));
    }

    /**
     * Builds a descriptor offering one resource for type tv; the compatibility rules read its
     * enabled flag and its resource name.
     */
    private static Models.AddonDescriptor addon(String id, String manifestId, String resource, boolean enabled) {
        return new Models.AddonDescriptor(id, "http://localhost/" + id + "/manifest.json", manifestId, id, "1.0", "",
                Collections.singletonList("tv"),
                Collections.singletonList(new Models.ResourceDescriptor(resource, Collections.singletonList("tv"),
                        Collections.emptyList())),
                Collections.emptyList(), Collections.emptyList(), enabled);
    }
}
