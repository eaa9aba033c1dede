/*
 * Cleans channel, category and catalog names for display by stripping provider markers and
 * prefixes with regular expressions. Each method returns "" for null and falls back to the trimmed
 * input when cleaning would leave nothing.
 */
package com.priviria.streamtv.model;

import java.util.regex.Pattern;

/**
 * Limpeza de nomes para apresentação.
 */
public final class ChannelNames {

    /**
     * Removes a parenthesised provider tag anywhere in the name, along with the spaces before it:
     * "Globo (BC)" becomes "Globo".
     */
    private static final Pattern PROVIDER_TAG = Pattern.compile(
            "\\s*\\((?:BC|BestCine|EmbedTV)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored to the end, so only a trailing "| BestCine" or "| EmbedTV" is removed: "HBO |
     * EmbedTV" becomes "HBO".
     */
    private static final Pattern PROVIDER_SUFFIX = Pattern.compile(
            "\\s*\\|\\s*(?:BestCine|EmbedTV)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern CATEGORY_PREFIX = Pattern.compile(
            "^Canais\\s*\\|\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private ChannelNames() {
    }

    public static String cleanName(String raw) {
        if (raw == null) return "";
        String cleaned = PROVIDER_TAG.matcher(raw).replaceAll("");
        cleaned = PROVIDER_SUFFIX.matcher(cleaned).replaceFirst("");
        cleaned = SPACES.matcher(cleaned).replaceAll(" ").trim();
        // A name made only of a tag, such as "(BC)", comes back as "(BC)" rather than empty.
        return cleaned.isEmpty() ? raw.trim() : cleaned;
    }

    public static String categoryLabel(String raw) {
        if (raw == null) return "";
        String cleaned = CATEGORY_PREFIX.matcher(raw).replaceFirst("").trim();
        return cleaned.isEmpty() ? raw.trim() : cleaned;
    }

    /**
     * Remove o nome do add-on (e um separador opcional) do início do nome do catálogo.
     */
    public static String catalogLabel(String raw, String addonName) {
        if (raw == null) return "";
        String cleaned = raw.trim();
        if (cleaned.isEmpty() || addonName == null || addonName.trim().isEmpty()) {
            return cleaned;
        }
        // The add-on name is quoted, so its characters match literally, and one optional separator
        // after it is consumed: with add-on "Cine", "Cine · Ação" becomes "Ação".
        Pattern provider = Pattern.compile(
                "^\\s*" + Pattern.quote(addonName.trim()) +
                        "\\s*(?:(?:[·|—–:]|-)\\s*)?",
                Pattern.CASE_INSENSITIVE);
        String label = provider.matcher(cleaned).replaceFirst("").trim();
        // When the catalog name is just the add-on name, the whole trimmed name is kept.
        return label.isEmpty() ? cleaned : label;
    }
}
