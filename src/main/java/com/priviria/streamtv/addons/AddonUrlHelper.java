/*
 * Turns user-supplied add-on addresses into a canonical manifest URL and derives resource URLs
 * from it. normalizeManifestUrl is the entry point, and extractBaseUrl works on its output.
 * buildResourceUrl joins that base with encoded path segments, an extra-parameter segment from
 * formatExtra, and the query taken from the raw transport URL. An unusable address gives an empty
 * string instead of an exception, so callers test for emptiness.
 */
package com.priviria.streamtv.addons;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class AddonUrlHelper {
    private AddonUrlHelper() {
    }

    public static String normalizeManifestUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return "";
        }

        String value = rawUrl.trim();
        if (value.startsWith("stremio://")) {
            value = "https://" + value.substring("stremio://".length());
        }

        int fragmentIndex = value.indexOf('#');
        if (fragmentIndex >= 0) {
            value = value.substring(0, fragmentIndex).trim();
        }
        if (value.isEmpty()) {
            return "";
        }

        URI uri;
        try {
            // URI.create throws IllegalArgumentException on malformed text, which ends here as an
            // empty result.
            uri = URI.create(value);
        } catch (Exception ex) {
            return "";
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            return "";
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        if (!"http".equals(normalizedScheme) && !"https".equals(normalizedScheme)) {
            return "";
        }

        String host = uri.getHost();
        if (host == null || host.trim().isEmpty()) {
            return "";
        }
        int port = uri.getPort();
        String portPart = "";
        // No port (-1) and the scheme's default port (80 for http, 443 for https) are left out.
        if (port > 0 && port != ("https".equals(normalizedScheme) ? 443 : 80)) {
            portPart = ":" + port;
        }
        String userInfo = uri.getRawUserInfo();
        String userInfoPart = userInfo != null && !userInfo.isEmpty() ? userInfo + "@" : "";

        String rawPath = uri.getRawPath();
        String path;
        // An existing /manifest.json is kept, so normalizing an already normalized URL returns it
        // unchanged.
        if (rawPath == null || rawPath.isEmpty() || rawPath.equals("/")) {
            path = "/manifest.json";
        } else if (rawPath.endsWith("/manifest.json")) {
            path = rawPath;
        } else if (rawPath.endsWith("/")) {
            path = rawPath + "manifest.json";
        } else {
            path = rawPath + "/manifest.json";
        }

        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            query = "";
        } else {
            query = "?" + query;
        }

        return normalizedScheme + "://" + userInfoPart + host + portPart + path + query;
    }

    public static String extractBaseUrl(String transportUrl) {
        if (transportUrl == null || transportUrl.isEmpty()) {
            return "";
        }

        String clean = normalizeManifestUrl(transportUrl);
        if (clean.isEmpty()) {
            return "";
        }

        int query = clean.indexOf('?');
        String path = query >= 0 ? clean.substring(0, query) : clean;
        int manifestIndex = path.lastIndexOf("/manifest.json");
        if (manifestIndex >= 0) {
            return path.substring(0, manifestIndex);
        }
        return path;
    }

    /**
     * Works on the raw input, not the normalized form. It returns the text from the first '?' up
     * to a '#', with the '?' included, and returns empty when there is no '?'.
     */
    public static String extractQueryString(String transportUrl) {
        if (transportUrl == null) {
            return "";
        }
        int question = transportUrl.indexOf('?');
        if (question < 0) {
            return "";
        }
        int fragment = transportUrl.indexOf('#', question);
        return fragment >= 0 ? transportUrl.substring(question, fragment) : transportUrl.substring(question);
    }

    public static String buildResourceUrl(String transportUrl, String resource, String type, String id, Map<String, String> extra) {
        String baseUrl = extractBaseUrl(transportUrl);
        if (baseUrl.isEmpty()) {
            return "";
        }

        String query = extractQueryString(transportUrl);
        StringBuilder url = new StringBuilder(baseUrl);
        url.append('/').append(encodePathComponent(resource));
        url.append('/').append(encodePathComponent(type));
        url.append('/').append(encodePathComponent(id));

        if (extra != null && !extra.isEmpty()) {
            String extraPart = formatExtra(extra);
            if (!extraPart.isEmpty()) {
                url.append('/').append(extraPart);
            }
        }
        url.append(".json");
        if (!query.isEmpty()) {
            url.append(query);
        }
        return url.toString();
    }

    public static String formatExtra(Map<String, String> extra) {
        if (extra == null || extra.isEmpty()) {
            return "";
        }
        StringBuilder parts = new StringBuilder();
        // TreeMap orders the keys, so the same extras always give the same segment. Entries with a
        // blank key or a null value are skipped, while an empty value still gives key=.
        Map<String, String> sorted = new TreeMap<>(extra);
        boolean first = true;
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || key.trim().isEmpty() || value == null) {
                continue;
            }
            if (!first) {
                parts.append('&');
            }
            parts.append(encodeQueryParam(key)).append('=').append(encodeQueryParam(value));
            first = false;
        }
        return parts.toString();
    }

    public static String encodePathComponent(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder does form encoding, so spaces arrive as '+' and are turned into %20,
            // while a literal '+' is already %2B. Colons are restored so ids like tt123:1:2 stay
            // readable.
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("%3A", ":")
                    .replace("%2D", "-")
                    .replace("%5F", "_");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    public static String encodeQueryParam(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }
}
