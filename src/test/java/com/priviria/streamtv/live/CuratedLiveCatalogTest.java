/*
 * Checks CuratedLiveCatalog, built from an add-on fingerprint, a scan time in milliseconds and
 * entries that pair a channel with a group and a canonical key. The constructor drops unusable and
 * duplicate entries, orders them by group then name, and renumbers the channels from 1. It also
 * replaces each channel's categories with its group label. toJson and fromJson round-trip that
 * state, and fromJson returns null for anything it cannot accept.
 */
package com.priviria.streamtv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priviria.streamtv.model.Models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The curated catalog's order, numbering and groups, and the JSON it is saved as. */
@RunWith(RobolectricTestRunner.class)
public class CuratedLiveCatalogTest {

    @Test
    public void entriesAreDeduplicatedOrderedByGroupThenNameAndRenumbered() {
        // alpha and alpha2 share a key, so only the first stays. The blank-key entry, the entry
        // with a null channel and the null element are dropped, which leaves four.
        CuratedLiveCatalog catalog = new CuratedLiveCatalog(null, 5L, Arrays.asList(
                entry("noticias", "Canal Notícias 24", LiveChannelGroup.NEWS, "canal noticias 24"),
                entry("zeta", "zeta Esportes", LiveChannelGroup.SPORTS, "zeta esportes"),
                entry("alpha", "Alpha Esportes", LiveChannelGroup.SPORTS, "alpha esportes"),
                entry("alpha2", "Alpha Esportes HD", LiveChannelGroup.SPORTS, "alpha esportes"),
                entry("cine", "Cine Clássicos", LiveChannelGroup.MOVIES_SERIES, "cine classicos"),
                entry("blank", "Sem chave", LiveChannelGroup.KIDS, ""),
                new CuratedLiveCatalog.Entry(null, LiveChannelGroup.KIDS, "x"), null));
        // Positions replace the local number 99, and the group label replaces the category list.
        // The order is sports, then movies and series, then news, and by name within a group.
        assertEquals(Arrays.asList("1 Alpha Esportes [Esportes] alpha", "2 zeta Esportes [Esportes] zeta",
                "3 Cine Clássicos [Filmes e Séries] cine", "4 Canal Notícias 24 [Notícias] noticias"),
                describe(catalog.getChannels()));
        assertEquals(Arrays.asList("Esportes", "Filmes e Séries", "Notícias"), catalog.getGroups());
        // A null fingerprint is reported as an empty string.
        assertEquals("", catalog.getAddonFingerprint());
    }

    @Test
    public void jsonKeepsFingerprintScanTimeAndPinnedSourcesAndRefusesOtherVersions() throws Exception {
        CuratedLiveCatalog catalog = new CuratedLiveCatalog("abc:1", 42L, Arrays.asList(
                entry("cine", "Cine Clássicos", LiveChannelGroup.MOVIES_SERIES, "cine classicos"),
                entry("noticias", "Canal Notícias 24", LiveChannelGroup.NEWS, "canal noticias 24")));
        JSONObject json = catalog.toJson();
        // Going through the string form shows the JSON holds all the state, including each
        // channel's pinned source id.
        CuratedLiveCatalog read = CuratedLiveCatalog.fromJson(new JSONObject(json.toString()));
        assertEquals("abc:1", read.getAddonFingerprint());
        assertEquals(42L, read.getScannedAtMs());
        assertEquals(describe(catalog.getChannels()), describe(read.getChannels()));
        assertEquals("src-cine", read.getChannels().get(0).getPreferredSourceId());
        assertEquals(LiveChannelGroup.NEWS, read.getEntries().get(1).getGroup());

        // An entry of an unknown group is skipped, the rest is kept and renumbered.
        json.getJSONArray("entries").getJSONObject(0).put("group", "GONE");
        // Renumbering starts again from 1 over the entries that remain.
        assertEquals(Arrays.asList("1 Canal Notícias 24 [Notícias] noticias"),
                describe(CuratedLiveCatalog.fromJson(json).getChannels()));
        // fromJson returns null for a different version, a catalog marked incomplete, entries that
        // are not an array, and null input.
        assertNull(CuratedLiveCatalog.fromJson(new JSONObject(json.toString()).put("version", 1)));
        assertNull(CuratedLiveCatalog.fromJson(new JSONObject(json.toString()).put("completed", false)));
        assertNull(CuratedLiveCatalog.fromJson(new JSONObject(json.toString()).put("entries", "none")));
        assertNull(CuratedLiveCatalog.fromJson(null));
    }

    /**
     * Shared with LiveCatalogStoreTest. Every entry belongs to installation inst-1, and its pinned
     * source is src- plus the id, so tests can see whether pins were kept.
     */
    static CuratedLiveCatalog.Entry entry(String id, String name, LiveChannelGroup group, String key) {
        Models.Channel channel = new Models.Channel(Models.ContentRef.of("inst-1", "tv", id), name,
                null, Collections.singletonList("Outros"), 99, "src-" + id);
        return new CuratedLiveCatalog.Entry(channel, group, key);
    }

    /**
     * Flattens each channel to number, name, categories and content id so that lists compare as
     * strings.
     */
    private static List<String> describe(List<Models.Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Models.Channel c : channels) {
            out.add(c.getLocalNumber() + " " + c.getName() + " " + c.getCategories() + " " + c.getContentRef().getId());
        }
        return out;
    }
}
