/*
 * Rewrites artwork URLs to larger image sizes, rejects logos that point to SVG files, and builds a
 * logo URL from an id.
 */
package com.priviria.streamtv.addons;

import java.util.Locale;

public final class ArtworkUrls {
    private static final String TMDB_W300 = "image.tmdb.org/t/p/w300/";
    private static final String TMDB_W500 = "image.tmdb.org/t/p/w500/";
    private static final String METAHUB_LOGO_MEDIUM = "https://images.metahub.space/logo/medium/";
    private static final String METAHUB_POSTER_SMALL = "images.metahub.space/poster/small/";
    private static final String METAHUB_POSTER_MEDIUM = "images.metahub.space/poster/medium/";

    private ArtworkUrls() {
    }

    /**
     * Only the first size marker found is swapped, in all of its occurrences. Null and empty input
     * come back unchanged.
     */
    public static String normalize(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        if (url.contains(METAHUB_POSTER_SMALL)) {
            return url.replace(METAHUB_POSTER_SMALL, METAHUB_POSTER_MEDIUM);
        }
        if (url.contains(TMDB_W300)) {
            return url.replace(TMDB_W300, TMDB_W500);
        }
        return url;
    }

    /**
     * Returns null when the path ends in .svg or .svgz, ignoring case, query and fragment, so a
     * URL ending in logo.SVG?v=2 is rejected.
     */
    public static String normalizeLogo(String url) {
        String normalized = normalize(url);
        if (normalized == null || normalized.isEmpty()) {
            return normalized;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        int fragment = lower.indexOf('#');
        if (fragment >= 0) {
            lower = lower.substring(0, fragment);
        }
        if (lower.endsWith(".svg") || lower.endsWith(".svgz")) {
            return null;
        }
        return normalized;
    }

    public static String metahubLogo(String imdbId) {
        // Ids that do not start with tt get no logo URL.
        if (imdbId == null || imdbId.isEmpty() || !imdbId.startsWith("tt")) {
            return null;
        }
        return METAHUB_LOGO_MEDIUM + imdbId + "/img";
    }
}
