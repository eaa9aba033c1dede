package com.priviria.streamtv.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.model.Models.StreamTransport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The add-on protocol's answers as the parser reads their variants. */
@RunWith(RobolectricTestRunner.class)
public class AddonParserTest {

    @Test
    public void readsLegacyManifestFieldsAndDefaults() throws Exception {
        String manifest = "{\"id\":\" org.legacy \",\"types\":[\"movie\"],\"idPrefixes\":[\"tt\"],"
                + "\"resources\":[\"catalog\",{\"name\":\"stream\",\"types\":[\"series\"]},{\"types\":[\"movie\"]}],"
                + "\"catalogs\":[{\"id\":\"top\",\"type\":\"movie\",\"genres\":[\"Drama\",\"Terror\"],"
                + "\"extraSupported\":[\"search\",\"skip\"],\"extraRequired\":[\"search\"]},"
                + "{\"id\":\"year\",\"type\":\"movie\",\"name\":\"Por ano\",\"genres\":[\"Drama\"],\"pageSize\":\"x\","
                + "\"extra\":[\"genre\",{\"name\":\"skip\",\"required\":true}]},\"junk\"]}";
        Models.AddonDescriptor addon = AddonParser.parseManifest("http://a.example/manifest.json", new JSONObject(manifest));
        assertEquals("org.legacy", addon.getManifestId());
        assertEquals("org.legacy", addon.getName());
        assertEquals("1.0.0", addon.getVersion());
        assertTrue(addon.supportsResource("stream", "series", "tt1:1:2"));
        assertFalse(addon.supportsResource("stream", "movie", "tt1"));
        assertFalse(addon.supportsResource("meta", "movie", "tt1"));

        assertEquals(2, addon.getCatalogs().size());
        Models.CatalogDescriptor top = addon.getCatalogs().get(0);
        assertEquals("top", top.getName());
        assertEquals(100, top.getPageSize());
        assertTrue(top.isRequired("search") && top.supportsSkip() && !top.isRequired("skip"));
        Models.Extra genre = top.getExtra().get(2);
        assertEquals("genre", genre.getName());
        assertEquals(Arrays.asList("Drama", "Terror"), genre.getOptions());
        assertEquals(Integer.valueOf(1), genre.getOptionsLimit());

        Models.CatalogDescriptor year = addon.getCatalogs().get(1);
        assertEquals(100, year.getPageSize());
        assertEquals(2, year.getExtra().size());
        assertTrue(year.getExtra().get(0).getOptions().isEmpty());
        assertTrue(year.isRequired("skip"));

        Models.AddonDescriptor elsewhere = AddonParser.parseManifest("http://b.example/manifest.json",
                new JSONObject(manifest));
        assertNotEquals(addon.getInstallationId(), elsewhere.getInstallationId());
        try {
            AddonParser.parseManifest("http://a.example/manifest.json", new JSONObject("{\"id\":\"  \"}"));
            fail();
        } catch (AddonException.ParseException expected) {
        }
    }

    @Test
    public void readsCatalogItemsIntoTheImdbOrTheAddonsNamespace() throws Exception {
        String catalog = "{\"metas\":[{\"id\":\"tt9900001\",\"type\":\"movie\",\"name\":\"A\","
                + "\"poster\":\"https://images.metahub.space/poster/small/tt9900001/img\","
                + "\"banner\":\"http://h.example/b.png\",\"year\":2024,\"logo\":\"http://h.example/l.SVG?v=1\"},"
                + "{\"id\":\"  \",\"name\":\"no id\"},"
                + "{\"id\":\"bestcine:globo\",\"type\":\"tv\",\"background\":\" \",\"banner\":\"http://h.example/bg.png\","
                + "\"genres\":[\"Abertos\",\" \"],\"logo\":\"http://h.example/l.png\"},\"x\"]}";
        List<Models.CatalogItem> items = AddonParser.parseCatalog("inst-1", new JSONObject(catalog));
        assertEquals(2, items.size());
        Models.CatalogItem movie = items.get(0);
        assertEquals(Models.ContentRef.of("imdb", "movie", "tt9900001"), movie.getContentRef());
        assertEquals("https://images.metahub.space/poster/medium/tt9900001/img", movie.getPoster());
        assertEquals("http://h.example/b.png", movie.getBackground());
        assertEquals("2024", movie.getReleaseInfo());
        assertNull(movie.getLogo());
        Models.CatalogItem channel = items.get(1);
        assertEquals(Models.ContentRef.of("inst-1", "tv", "bestcine:globo"), channel.getContentRef());
        assertEquals("bestcine:globo", channel.getName());
        assertEquals("http://h.example/bg.png", channel.getBackground());
        assertEquals(Collections.singletonList("Abertos"), channel.getGenres());
        assertEquals("http://h.example/l.png", channel.getLogo());
        assertTrue(AddonParser.parseCatalog("inst-1", new JSONObject("{}")).isEmpty());
    }

    @Test
    public void readsWrappedAndBareMetaWithItsEpisodes() throws Exception {
        String wrapped = "{\"meta\":{\"id\":\"tt9900101\",\"type\":\"series\",\"name\":\"Vale\",\"cast\":\"Ana\","
                + "\"director\":[\"Rui\",\" \"],\"country\":[\"Brasil\",\" \",\"Portugal\"],\"releaseInfo\":\" \",\"year\":\"2023–\","
                + "\"videos\":[{\"id\":\"tt9900101:1:1\",\"season\":1,\"episode\":1,\"title\":\"Piloto\",\"overview\":\"O\"},"
                + "{\"id\":\"tt9900101:1:2\",\"season\":1,\"number\":2,\"name\":\"Dois\",\"description\":\"D\"},"
                + "{\"id\":\"\",\"title\":\"sem id\"}]}}";
        Models.MetaDetails meta = AddonParser.parseMeta("inst-1", new JSONObject(wrapped));
        assertEquals(Models.ContentRef.of("imdb", "series", "tt9900101"), meta.getContentRef());
        assertEquals(Collections.singletonList("Ana"), meta.getCast());
        assertEquals(Collections.singletonList("Rui"), meta.getDirector());
        assertEquals("Brasil, Portugal", meta.getCountry());
        assertEquals("2023–", meta.getReleaseInfo());
        assertEquals(2, meta.getVideos().size());
        Models.VideoRef second = meta.getVideos().get(1);
        assertEquals(Integer.valueOf(2), second.getEpisode());
        assertEquals("Dois", second.getTitle());
        assertEquals("D", second.getDescription());
        assertEquals("O", meta.getVideos().get(0).getDescription());

        Models.MetaDetails bare = AddonParser.parseMeta("inst-1",
                new JSONObject("{\"id\":\"bestcine:globo\",\"type\":\"tv\",\"name\":\"Globo\"}"));
        assertEquals(Models.ContentRef.of("inst-1", "tv", "bestcine:globo"), bare.getContentRef());
        for (String broken : new String[] {"{\"metas\":[]}", "{\"meta\":{\"id\":\" \",\"type\":\"movie\"}}"}) {
            try {
                AddonParser.parseMeta("inst-1", new JSONObject(broken));
                fail(broken);
            } catch (AddonException.ParseException expected) {
            }
        }
    }

    @Test
    public void detectsEachStreamsTransportAndReadsItsHintsAndSubtitles() throws Exception {
        String streams = "{\"streams\":["
                + "{\"externalUrl\":\"https://site.example/watch\",\"url\":\"http://h.example/v.mp4\"},"
                + "{\"ytId\":\"abc\"},"
                + "{\"infoHash\":\"ff00\",\"fileIdx\":2,\"url\":\"http://h.example/v.mp4\"},"
                + "{\"url\":\"http://h.example/live/index.M3U8?token=1\",\"behaviorHints\":{\"headers\":{\"Referer\":\"http://h.example/\"},"
                + "\"proxyHeaders\":{\"request\":{\"User-Agent\":\"tv\"}}}},"
                + "{\"url\":\"http://h.example/v.mpd\",\"behaviorHints\":{\"requestHeaders\":{\"X-Key\":\"1\"},"
                + "\"proxyHeaders\":{\"Origin\":\"http://h.example\"}}},"
                + "{\"name\":\"1080p\",\"description\":\"Dublado\",\"url\":\"http://h.example/v.mp4\","
                + "\"subtitles\":[{\"url\":\"http://h.example/s.vtt\"},{\"id\":\"s2\",\"lang\":\"por\"}]},"
                + "{\"name\":\"nada\"}]}";
        List<Models.StreamSource> sources = AddonParser.parseStreams("inst-1", new JSONObject(streams));
        StreamTransport[] transports = {StreamTransport.EXTERNAL, StreamTransport.EXTERNAL, StreamTransport.TORRENT,
                StreamTransport.HLS, StreamTransport.DASH, StreamTransport.HTTPS, StreamTransport.OTHER};
        for (int i = 0; i < transports.length; i++) {
            assertEquals("stream " + i, transports[i], sources.get(i).getTransport());
        }
        assertEquals("https://site.example/watch", sources.get(0).getExternalUrl());
        assertEquals("https://www.youtube.com/watch?v=abc", sources.get(1).getExternalUrl());
        assertEquals(Map.of("Referer", "http://h.example/"), sources.get(3).getHeaders());
        assertEquals(Map.of("User-Agent", "tv"), sources.get(3).getBehaviorHints().getProxyHeaders());
        assertEquals(Map.of("X-Key", "1"), sources.get(4).getHeaders());
        assertEquals(Map.of("Origin", "http://h.example"), sources.get(4).getBehaviorHints().getProxyHeaders());
        Models.StreamSource dubbed = sources.get(5);
        assertEquals("Dublado", dubbed.getDescription());
        assertEquals(1, dubbed.getSubtitles().size());
        assertEquals("0", dubbed.getSubtitles().get(0).getId());
        assertEquals("unknown", dubbed.getSubtitles().get(0).getLang());
        assertFalse(sources.get(6).isPlayable());

        assertEquals(StreamTransport.HLS, StreamTransport.detect("http://h.example/play", "application/x-mpegURL"));
        assertEquals(StreamTransport.DASH, StreamTransport.detect("http://h.example/play", "application/dash+xml"));
        assertEquals(StreamTransport.HTTPS, StreamTransport.detect("http://h.example/play", null));
    }
}
