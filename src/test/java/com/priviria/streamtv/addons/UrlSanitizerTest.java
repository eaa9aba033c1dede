package com.priviria.streamtv.addons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What of an add-on URL may be shown or logged: secrets masked, origin kept. */
public class UrlSanitizerTest {

    @Test
    public void masksPasswordsQueryValuesAndTokenSegments() {
        assertEquals("<empty-url>", UrlSanitizer.sanitize(" "));
        assertEquals("https://user:***@addon.example/api/manifest.json",
                UrlSanitizer.sanitize("https://user:secret@addon.example/api/manifest.json"));
        assertEquals("https://addon.example/***/manifest.json?apikey=***&lang=***",
                UrlSanitizer.sanitize("https://addon.example/eyJ0b2tlbiI6ImFiYyJ9/manifest.json?apikey=123&lang=pt"));
        assertEquals("http://localhost:8765/***/manifest.json",
                UrlSanitizer.sanitize("http://localhost:8765/cinemeta/manifest.json"));
        assertEquals("https://cdn.example/play/***/video.mp4",
                UrlSanitizer.sanitize("https://cdn.example/play/abcdef0123456789abcdef/video.mp4"));
        assertEquals("https://addon.example/***/stream/movie/tt1.json",
                UrlSanitizer.sanitize("https://addon.example/a%7Cb/stream/movie/tt1.json"));
        assertEquals("https://addon.example/stream/movie/tt1.json",
                UrlSanitizer.sanitize("https://addon.example/stream/movie/tt1.json"));
    }

    @Test
    public void extractsTheOrigin() {
        assertEquals("http://addon.example:8765", UrlSanitizer.extractOrigin("http://addon.example:8765/a/manifest.json"));
        assertEquals("https://addon.example", UrlSanitizer.extractOrigin("https://addon.example:443/a"));
        assertEquals("https://addon.example", UrlSanitizer.extractOrigin("//addon.example/a"));
        assertEquals("<invalid-host>", UrlSanitizer.extractOrigin("mailto:a@addon.example"));
        assertEquals("<malformed-url>", UrlSanitizer.extractOrigin("http://addon.example/a b"));
        assertEquals("<unknown-origin>", UrlSanitizer.extractOrigin(null));
    }
}
