package com.priviria.streamtv.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.model.Models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** IMDb ids go to every enabled add-on that serves them; other ids only to their own add-on. */
@RunWith(RobolectricTestRunner.class)
public class AddonRepositoryTest {

    private static final String FILMS = "{\"id\":\"org.films\",\"resources\":[\"stream\",\"meta\"],"
            + "\"types\":[\"movie\",\"series\"],\"idPrefixes\":[\"tt\"]}";
    private static final String TV = "{\"id\":\"org.tv\",\"resources\":[\"stream\",\"meta\"],"
            + "\"types\":[\"tv\"],\"idPrefixes\":[\"bestcine:\"]}";

    /** Records the URLs asked for and answers each with one stream or one meta. */
    private static final class Recorder extends AddonHttpClient {
        final List<String> urls = new ArrayList<>();

        @Override
        public JSONObject getJson(String addonId, String url, CancellationToken token, long cacheTtlMs) {
            urls.add(url);
            return url.contains("/stream/")
                    ? new JSONObject(Map.of("streams", List.of(Map.of("url", "http://h.example/v.mp4"))))
                    : new JSONObject(Map.of("meta", Map.of("id", "bestcine:globo", "type", "tv", "name", "Globo")));
        }
    }

    @Test
    public void routesImdbIdsToEveryAddonAndOtherIdsToTheirOwn() throws Exception {
        Recorder http = new Recorder();
        AddonRepository repository = new AddonRepository(http);
        Models.AddonDescriptor films = manifest("http://a.example", FILMS);
        Models.AddonDescriptor moreFilms = manifest("http://e.example", FILMS.replace("org.films", "org.more"));
        Models.AddonDescriptor disabled = manifest("http://d.example", FILMS).withEnabled(false);
        Models.AddonDescriptor tv = manifest("http://b.example", TV);
        Models.AddonDescriptor otherTv = manifest("http://c.example", TV);
        repository.setInstalledAddons(List.of(films, moreFilms, disabled, tv, otherTv));

        assertEquals(2, repository.getStreams(Models.ContentRef.of("imdb", "movie", "tt1")).getData().size());
        assertEquals(List.of("http://a.example/stream/movie/tt1.json", "http://e.example/stream/movie/tt1.json"),
                http.urls);

        http.urls.clear();
        Models.ContentRef channel = Models.ContentRef.of(otherTv.getInstallationId(), "tv", "bestcine:globo");
        assertTrue(repository.getStreams(channel).isSuccess());
        assertEquals("Globo", repository.getMeta(channel).getData().getName());
        assertEquals(List.of("http://c.example/stream/tv/bestcine:globo.json",
                "http://c.example/meta/tv/bestcine:globo.json"), http.urls);

        http.urls.clear();
        AddonResult<List<Models.StreamSource>> unknown =
                repository.getStreams(Models.ContentRef.of("removed-addon", "tv", "bestcine:globo"));
        assertTrue(unknown.isEmpty());
        assertTrue(http.urls.isEmpty());
    }

    private static Models.AddonDescriptor manifest(String base, String json) throws Exception {
        return AddonParser.parseManifest(base + "/manifest.json", new JSONObject(json));
    }
}
