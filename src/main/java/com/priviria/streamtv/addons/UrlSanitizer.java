/*
 * Masks credentials and configuration tokens in URL text, and reduces URLs to scheme, host and
 * port. sanitize works in stages: regexes mask the user-info password and every query value, then
 * the parsed path has suspicious segments replaced by ***. Only if parsing fails does a regex mask
 * long token segments instead. Empty input gives placeholder text rather than null.
 */
package com.priviria.streamtv.addons;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlSanitizer {
    private static final Pattern USER_INFO_PATTERN = Pattern.compile("://([^:@]+)(?::([^@]+))?@");
    private static final Pattern QUERY_PARAM_PATTERN = Pattern.compile("([?&])([^=&#]+)=([^&#]*)");
    private static final Pattern HEX_OR_BASE64_TOKEN_PATTERN = Pattern.compile("/([a-fA-F0-9]{16,}|[A-Za-z0-9_-]{24,})/");

    private UrlSanitizer() {}

    public static String sanitize(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "<empty-url>";
        }

        String input = url.trim();

        // Password em userinfo: user:pass@host
        Matcher userInfoMatcher = USER_INFO_PATTERN.matcher(input);
        if (userInfoMatcher.find()) {
            input = userInfoMatcher.replaceAll("://$1:***@");
        }

        // User/senha ou credenciais em query params
        Matcher queryMatcher = QUERY_PARAM_PATTERN.matcher(input);
        if (queryMatcher.find()) {
            // Every query value is masked whatever its name, so ?a=1&b=x becomes ?a=***&b=***.
            input = queryMatcher.replaceAll("$1$2=***");
        }

        // Configs encodadas em path segmentos
        try {
            URI uri = URI.create(input);
            String path = uri.getPath();
            if (path == null || path.isEmpty()) {
                return input;
            }
            // split drops trailing empty strings, so the last element is the final non-empty
            // segment, which the manifest check relies on.
            String[] segments = path.split("/");
            boolean pathModified = false;
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                if (segment.isEmpty()) {
                    continue;
                }
                boolean likelySensitive = false;
                // Segmento sensível: contém '=', '|' ou '%7C', ou é um token base64 com 16+ chars
                boolean pipelineHint = segment.contains("=") || segment.contains("|") || segment.contains("%7C");
                boolean base64Like = segment.length() >= 16 && segment.matches("^[A-Za-z0-9_=-]+$");
                // Example: in /cfg/manifest.json the cfg segment is masked because it directly
                // precedes a final manifest.json, while /api/manifest.json is kept.
                boolean isTerminalManifest = i == segments.length - 2 && "manifest.json".equalsIgnoreCase(segments[segments.length - 1]);

                if (isTerminalManifest) {
                    // Segmento antes de manifest.json: mascara, exceto prefixos conhecidos
                    String lower = segment.toLowerCase(Locale.ROOT);
                    if (!lower.equals("stremio") && !lower.equals("api") && !lower.equals("v1")
                            && !lower.equals("v2") && !lower.equals("v3")) {
                        likelySensitive = true;
                    }
                } else if (base64Like || pipelineHint) {
                    likelySensitive = true;
                }

                if (likelySensitive) {
                    segments[i] = "***";
                    pathModified = true;
                }
            }
            if (!pathModified) {
                return input;
            }
            // Empty segments are skipped, so repeated slashes collapse into one. The trailing
            // slash lost by split is added back below.
            StringBuilder newPath = new StringBuilder();
            for (String segment : segments) {
                if (!segment.isEmpty()) {
                    newPath.append('/').append(segment);
                }
            }
            // Preserva trailing slash original
            if (path.endsWith("/") && !newPath.toString().endsWith("/")) {
                newPath.append('/');
            }
            String originalPath = uri.getRawPath();
            if (originalPath != null && !originalPath.isEmpty()) {
                input = input.replace(originalPath, newPath.toString());
            }
            return input;
        } catch (Throwable ignored) {
            // Fallback se URI não parseável (já sanitizado pelos regex anteriores)
        }

        // Fallback: tokens hex/base64 longos quando a URI não pôde ser processada
        Matcher tokenMatcher = HEX_OR_BASE64_TOKEN_PATTERN.matcher(input);
        if (tokenMatcher.find()) {
            input = tokenMatcher.replaceAll("/***/");
        }

        return input;
    }

    public static String extractOrigin(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "<unknown-origin>";
        }
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            int port = uri.getPort();
            String scheme = uri.getScheme();
            if (host == null) {
                return "<invalid-host>";
            }
            String effectiveScheme = scheme != null ? scheme : "https";
            // Only the scheme's default port is left out.
            if (port > 0 && port != ("https".equalsIgnoreCase(effectiveScheme) ? 443 : 80)) {
                return effectiveScheme + "://" + host + ":" + port;
            }
            return effectiveScheme + "://" + host;
        } catch (Exception ex) {
            return "<malformed-url>";
        }
    }
}
