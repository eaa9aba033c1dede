package com.priviria.streamtv.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.model.Models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The extras a catalog request carries: only what the catalog declares. */
@RunWith(RobolectricTestRunner.class)
public class AddonClientTest {

    private static final String MANIFEST = "{\"id\":\"org.example\",\"resources\":[\"catalog\"],"
            + "\"types\":[\"movie\"],\"catalogs\":["
            + "{\"id\":\"top\",\"type\":\"movie\",\"extra\":[{\"name\":\"search\"},{\"name\":\"skip\"}]},"
            + "{\"id\":\"byGenre\",\"type\":\"movie\",\"extra\":[{\"name\":\"genre\",\"isRequired\":true}]}]}";

    /** Records the URLs asked for and answers each with one title. */
    private static final class Recorder extends AddonHttpClient {
        final List<String> urls = new ArrayList<>();

        @Override
        public JSONObject getJson(String addonId, String url, CancellationToken token, long cacheTtlMs) {
            urls.add(url);
            return new JSONObject(Map.of("metas", List.of(Map.of("id", "tt1", "type", "movie", "name", "A"))));
        }
    }

    @Test
    public void sendsOnlyDeclaredNonBlankExtras() throws Exception {
        Recorder http = new Recorder();
        AddonClient client = new AddonClient(http);
        Models.AddonDescriptor addon = AddonParser.parseManifest("http://a.example/manifest.json", new JSONObject(MANIFEST));
        Models.CatalogDescriptor top = addon.getCatalogs().get(0);
        Map<String, String> extra = new HashMap<>();
        extra.put("search", "o farol");
        extra.put("skip", " ");
        extra.put("year", "2024");
        extra.put("genre", "Drama");
        assertTrue(client.fetchCatalog(addon, top, extra, null).isSuccess());
        // A genre goes to a catalog that lists genres even where no genre extra is declared.
        Models.CatalogDescriptor listsGenres = new Models.CatalogDescriptor("top", "movie", "Top",
                Collections.singletonList("Drama"), top.getExtra(), 100);
        assertTrue(client.fetchCatalog(addon, listsGenres, extra, null).isSuccess());
        assertEquals(List.of("http://a.example/catalog/movie/top/search=o%20farol.json",
                "http://a.example/catalog/movie/top/genre=Drama&search=o%20farol.json"), http.urls);
    }

    @Test
    public void asksNothingOfACatalogThatCannotTakeTheRequest() throws Exception {
        Recorder http = new Recorder();
        AddonClient client = new AddonClient(http);
        Models.AddonDescriptor addon = AddonParser.parseManifest("http://a.example/manifest.json", new JSONObject(MANIFEST));
        Models.CatalogDescriptor byGenre = addon.getCatalogs().get(1);

        AddonResult<List<Models.CatalogItem>> noGenre = client.fetchCatalog(addon, byGenre, Map.of("genre", " "), null);
        assertTrue(noGenre.isEmpty());
        assertEquals("Required catalog parameter 'genre' missing", noGenre.getEmptyReason());
        assertTrue(client.fetchCatalog(addon, byGenre, Map.of("genre", "Drama", "search", "x"), null).isEmpty());
        Models.CatalogDescriptor series = new Models.CatalogDescriptor("top", "series", "Top", null, null, 100);
        assertTrue(client.fetchCatalog(addon, series, null, null).isEmpty());
        assertTrue(http.urls.isEmpty());

        assertTrue(client.fetchCatalog(addon, byGenre, Map.of("genre", "Drama"), null).isSuccess());
        assertEquals(List.of("http://a.example/catalog/movie/byGenre/genre=Drama.json"), http.urls);
    }
}
