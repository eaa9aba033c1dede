/*
 * Round-trips the model types through their JSON: a manifest parsed by AddonParser, stored with
 * AddonStore and read back, and a PlaybackRequest encoded and decoded. The manifest covers each
 * resource form: a bare name, an object with types, and an object with its own id prefixes. It
 * also covers catalog extras in both object and bare forms. The request carries headers, subtitles
 * and behaviour hints, so every nested type goes through the round trip.
 */
package com.priviria.streamtv.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.priviria.streamtv.addons.AddonParser;
import com.priviria.streamtv.store.AddonStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The JSON that the stores persist and the player decodes reads back as it was written. */
@RunWith(RobolectricTestRunner.class)
public class ModelsJsonTest {

    /**
     * Resources mix a bare string with objects that narrow the types or bring their own id
     * prefixes, and the extras mix objects with a bare name.
     */
    private static final String MANIFEST = "{\"id\":\"org.example.films\",\"name\":\"Filmes\","
            + "\"version\":\"2.1.0\",\"description\":\"Catálogo\",\"types\":[\"movie\",\"series\"],"
            + "\"idPrefixes\":[\"tt\"],\"resources\":[\"catalog\",{\"name\":\"meta\",\"types\":[\"movie\"]},"
            + "{\"name\":\"stream\",\"types\":[\"movie\",\"series\"],\"idPrefixes\":[\"tt\",\"kitsu:\"]}],"
            + "\"catalogs\":[{\"id\":\"top\",\"type\":\"movie\",\"name\":\"Populares\","
            + "\"genres\":[\"Ação\",\"Drama\"],\"pageSize\":20,\"extra\":[{\"name\":\"genre\","
            + "\"options\":[\"Ação\",\"Drama\"],\"optionsLimit\":1},{\"name\":\"search\",\"isRequired\":true},"
            + "\"skip\"]}]}";

    @Test
    public void parsedManifestSurvivesTheStoreWithItsUrlEncrypted() throws Exception {
        String url = "http://localhost:1/films/manifest.json";
        Models.AddonDescriptor parsed = AddonParser.parseManifest(url, new JSONObject(MANIFEST));
        assertEquals("org.example.films", parsed.getManifestId());
        Models.CatalogDescriptor catalog = parsed.getCatalogs().get(0);
        // Genre, search and skip all count as supported, coming from the genres list and from
        // extras given either as objects or as a bare string.
        assertTrue(catalog.supportsGenre() && catalog.supportsSearch() && catalog.supportsSkip());
        assertTrue(catalog.isRequired("search"));
        assertEquals(20, catalog.getPageSize());
        // A catalog request passes for catalog id top although that id lacks the tt prefix.
        assertTrue(parsed.supportsResource("catalog", "movie", "top"));
        assertTrue(parsed.supportsResource("meta", "movie", "tt123"));
        // The meta resource lists only movie, so series is refused. The stream resource accepts a
        // kitsu: id through its own prefixes but refuses other:.
        assertFalse(parsed.supportsResource("meta", "series", "tt123"));
        assertTrue(parsed.supportsResource("stream", "series", "kitsu:1:2"));
        assertFalse(parsed.supportsResource("stream", "movie", "other:1"));

        Context context = RuntimeEnvironment.getApplication();
        // Saving writes addons.json under the files directory, and that raw file must not contain
        // the transport URL.
        new AddonStore(context).addOrUpdateAddon(parsed);
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "addons.json").toPath()), "UTF-8");
        assertFalse(saved.contains(url));

        Models.AddonDescriptor read = new AddonStore(context).getAddon(parsed.getInstallationId());
        // Reading back gives identical JSON and the original URL, so the store restores what it
        // was given.
        assertEquals(parsed.toJson().toString(), read.toJson().toString());
        assertEquals(url, read.getTransportUrl());
        // The numeric optionsLimit comes back as an Integer.
        assertEquals(1, (int) read.getCatalogs().get(0).getExtra().get(0).getOptionsLimit());
    }

    @Test
    public void playbackRequestDecodesAsThePlayerReadsIt() throws Exception {
        Models.ContentRef ref = Models.ContentRef.of("imdb", "series", "tt9900101");
        Models.StreamSource source = new Models.StreamSource("inst-1", "1080p Dublado", "Episódio 1",
                Models.StreamTransport.detect("http://h/v.m3u8", null), "http://h/v.m3u8", null, null,
                Map.of("Referer", "http://h/"),
                List.of(new Models.SubtitleSource("s1", "http://h/s.vtt", "por")),
                new Models.BehaviorHints(null, Map.of("User-Agent", "tv"), true, "group", false), null);
        Models.VideoRef video = new Models.VideoRef(ref, "tt9900101:1:2", 1, 2, "Episódio 2", null,
                "2024-01-01T00:00:00.000Z", Collections.emptyList(), "Sinopse");
        Models.PlaybackRequest request = new Models.PlaybackRequest(ref, video, source,
                Models.PlaybackMode.VOD, 42_000L);

        // Decoding the encoded string yields an equal request, which relies on value equality in
        // every nested type.
        Models.PlaybackRequest decoded = Models.PlaybackRequest.fromJson(request.toJson().toString());
        assertEquals(request, decoded);
        assertEquals(Models.StreamTransport.HLS, decoded.getSource().getTransport());
        assertEquals("http://h/s.vtt", decoded.getSource().getSubtitles().get(0).getUrl());
        assertEquals("tv", decoded.getSource().getBehaviorHints().getRequestHeaders().get("User-Agent"));
        // The preference key is derived from the source, so it must come out the same after
        // decoding.
        assertEquals(source.getPreferenceKey(), decoded.getSource().getPreferenceKey());
        assertEquals(Integer.valueOf(2), decoded.getVideoRef().getEpisode());
        // Malformed JSON gives null, not an exception.
        assertNull(Models.PlaybackRequest.fromJson("{not json"));
        assertNotNull(Models.ContentRef.fromJson(ref.toJson()));
    }
}
