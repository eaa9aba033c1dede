package com.priviria.streamtv.addons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Manifest URLs as the install field takes them, and the resource URLs built from them. */
public class AddonUrlHelperTest {

    @Test
    public void normalizesManifestUrls() {
        assertEquals("https://addon.example/cfg=abc/manifest.json",
                AddonUrlHelper.normalizeManifestUrl("  stremio://addon.example/cfg=abc#top "));
        assertEquals("http://localhost:8765/manifest.json",
                AddonUrlHelper.normalizeManifestUrl("HTTP://localhost:8765/"));
        assertEquals("https://addon.example/a/manifest.json?token=x%20y",
                AddonUrlHelper.normalizeManifestUrl("https://addon.example/a/?token=x%20y"));
        assertEquals("https://user:pw@addon.example/a/manifest.json",
                AddonUrlHelper.normalizeManifestUrl("https://user:pw@addon.example:443/a/manifest.json"));
    }

    @Test
    public void refusesWhatIsNotAnHttpUrlWithAHost() {
        String[] refused = {null, "   ", "#top", "ftp://addon.example/manifest.json",
                "localhost:8765/cinemeta", "http:///manifest.json", "http://addon.example/a b"};
        for (String raw : refused) {
            assertEquals(raw, "", AddonUrlHelper.normalizeManifestUrl(raw));
            assertEquals(raw, "", AddonUrlHelper.buildResourceUrl(raw, "meta", "movie", "tt1", null));
        }
    }

    @Test
    public void buildsResourceUrlsFromTheBaseWithEncodedPartsAndSortedExtras() {
        Map<String, String> extra = new HashMap<>();
        extra.put("skip", "100");
        extra.put("search", "the batman");
        extra.put("genre", "Ficção");
        extra.put("year", null);
        extra.put(" ", "x");
        assertEquals("http://127.0.0.1:8765/cinemeta/catalog/movie/top/genre=Fic%C3%A7%C3%A3o&search=the%20batman&skip=100.json",
                AddonUrlHelper.buildResourceUrl("http://127.0.0.1:8765/cinemeta/manifest.json",
                        "catalog", "movie", "top", extra));
        assertEquals("https://addon.example/cfg/stream/series/tt123:1:2.json?key=1",
                AddonUrlHelper.buildResourceUrl("https://addon.example/cfg/manifest.json?key=1",
                        "stream", "series", "tt123:1:2", Collections.emptyMap()));
        assertEquals("http://addon.example/meta/tv/bestcine:Canal%201%2FHD.json",
                AddonUrlHelper.buildResourceUrl("http://addon.example", "meta", "tv", "bestcine:Canal 1/HD", null));
    }
}
