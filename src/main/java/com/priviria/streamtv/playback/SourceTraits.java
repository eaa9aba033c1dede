/*
 * Turns a stream source's name and description into an immutable set of traits: video quality,
 * audio language, dual-audio flag and server label. Both parse methods lead to parse(String,
 * String), which reads quality from the name and description together. It reads language from the
 * description, or from the name when the description is blank, and reads the server from the
 * description alone. The constructor replaces a null language with UNKNOWN and null raw strings
 * with "", so those getters never return null. matchesLanguage and formatSummary read the parsed
 * fields to filter sources and to build a display line.
 */
package com.priviria.streamtv.playback;

import com.priviria.streamtv.model.Models;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Structured properties parsed from a stream source's name and description.
 * Includes regex matchers for Portuguese, Spanish, English and flag-emoji
 * language markers.
 */
public final class SourceTraits {

    // Statically cached regex patterns
    private static final Pattern PATTERN_4K = Pattern.compile("(?i)(?:^|[^a-zA-Z0-9])(4k|2160p?|uhd)(?:$|[^a-zA-Z0-9])");
    /**
     * Boundaries are "not a letter or digit" rather than \b, so underscores count as separators:
     * "Movie_1080p.mkv" matches, where \b would not. The 720, HD and 480 patterns do the same.
     */
    private static final Pattern PATTERN_1080 = Pattern.compile("(?i)(?:^|[^a-zA-Z0-9])(1080p?|fhd|full[\\s-]?hd)(?:$|[^a-zA-Z0-9])");
    /**
     * Covers "720" and "720p" with the same non-alphanumeric boundaries as the 1080 pattern.
     */
    private static final Pattern PATTERN_720 = Pattern.compile("(?i)(?:^|[^a-zA-Z0-9])720p?(?:$|[^a-zA-Z0-9])");
    /**
     * Matches a lone "hd" but rejects it inside "fhd", "uhd", "full hd", "full-hd" or "hdr", and
     * when a letter or digit touches either side, so it cannot re-catch the 1080 and 4K spellings.
     */
    private static final Pattern PATTERN_HD_STANDALONE = Pattern.compile("(?i)(?<!full[\\s-])(?<!f)(?<!u)(?<![a-zA-Z0-9])hd(?![a-zA-Z0-9])(?!r)");
    /**
     * The bare word "sd" also counts as 480, e.g. "Filme SD" matches but "sdtv" does not.
     */
    private static final Pattern PATTERN_480 = Pattern.compile("(?i)(?:^|[^a-zA-Z0-9])(480p?|sd)(?:$|[^a-zA-Z0-9])");
    /**
     * Has no case-insensitive flag and only lowercase classes, so it depends on parseLanguage
     * lowercasing the text first.
     */
    private static final Pattern PATTERN_DUAL = Pattern.compile("(?:^|[^a-z0-9])dual");

    /**
     * Runs on accent-stripped, lowercased text, which is why the unaccented "portugues" is enough
     * to catch "Português"; "pt-br", "pt br" and "ptbr" match with no word boundary.
     */
    private static final Pattern PATTERN_DUBBED = Pattern.compile(
        "(?i)(?:\\b(dublado|dub|portugues)\\b|pt[\\s-]?br|🇧🇷)");
    /**
     * "legendas?" covers both "legenda" and "legendas"; the word boundaries keep "sub" from
     * matching inside "subtitle".
     */
    private static final Pattern PATTERN_ORIGINAL = Pattern.compile(
        "(?i)(?:\\b(legendado|legendas?|leg|original|ingles|english|sub|subbed)\\b|🇺🇸|🇬🇧)");
    /**
     * Region codes match with a space, a hyphen or nothing between the parts, e.g. "es-la", "es
     * la" and "esla".
     */
    private static final Pattern PATTERN_ESPANHOL = Pattern.compile(
        "(?i)(?:\\b(espanhol|espanol|spanish|castellano|latino)\\b|es[\\s-]?es|es[\\s-]?la|🇪🇸)");

    /**
     * parse only produces 2160, 1080, 720, 480 or 0 for none found; the public constructor accepts
     * any value.
     */
    private final int quality;
    private final SourceLanguage language;
    /**
     * Set by parse only when the language is OTHER, and then always "Espanhol".
     */
    private final String otherLanguageDetail;
    /**
     * Null when the description has no server mention.
     */
    private final String server;
    private final boolean isDualAudio;
    private final String rawName;
    private final String rawDescription;

    /**
     * The display names are not used by formatSummary, which writes its own labels, e.g.
     * "Legendado" for ORIGINAL.
     */
    public enum SourceLanguage {
        DUBBED("Dublado"),
        ORIGINAL("Original / Legendado"),
        OTHER("Outro"),
        UNKNOWN("Desconhecido");

        private final String displayName;

        SourceLanguage(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public SourceTraits(int quality, SourceLanguage language, String otherLanguageDetail,
                        String server, boolean isDualAudio, String rawName, String rawDescription) {
        this.quality = quality;
        this.language = language != null ? language : SourceLanguage.UNKNOWN;
        this.otherLanguageDetail = otherLanguageDetail;
        this.server = server;
        this.isDualAudio = isDualAudio;
        this.rawName = rawName != null ? rawName : "";
        this.rawDescription = rawDescription != null ? rawDescription : "";
    }

    public int getQuality() {
        return quality;
    }

    public SourceLanguage getLanguage() {
        return language;
    }

    public String getOtherLanguageDetail() {
        return otherLanguageDetail;
    }

    public String getServer() {
        return server;
    }

    public boolean isDualAudio() {
        return isDualAudio;
    }

    public String getRawName() {
        return rawName;
    }

    public String getRawDescription() {
        return rawDescription;
    }

    /**
     * Verifies if this source satisfies the preferred audio language.
     */
    public boolean matchesLanguage(SourceRanker.PreferredLanguage pref) {
        // A dual-audio source satisfies both DUBBED and ORIGINAL. Any preference other than null,
        // ANY, DUBBED or ORIGINAL is rejected.
        if (pref == null || pref == SourceRanker.PreferredLanguage.ANY) {
            return true;
        }
        if (pref == SourceRanker.PreferredLanguage.DUBBED) {
            return language == SourceLanguage.DUBBED || isDualAudio;
        }
        if (pref == SourceRanker.PreferredLanguage.ORIGINAL) {
            return language == SourceLanguage.ORIGINAL || isDualAudio;
        }
        return false;
    }

    /**
     * Builds a clean summary line, e.g.
     * "1080p · Dublado · Servidor 1"
     */
    public String formatSummary() {
        // Each present part is joined with " · ", and missing parts are skipped without a stray
        // separator. For example, quality 2160 with OTHER/"Espanhol" and no server gives "4K ·
        // Espanhol", while quality 0 with UNKNOWN and no server gives "".
        StringBuilder sb = new StringBuilder();

        // Quality
        if (quality == 2160) {
            sb.append("4K");
        } else if (quality == 1080) {
            sb.append("1080p");
        } else if (quality == 720) {
            sb.append("720p");
        } else if (quality == 480) {
            sb.append("480p");
        } else if (quality > 0) {
            // Any other positive value is printed as-is, e.g. 360 gives "360p"; zero or negative
            // quality adds nothing.
            sb.append(quality).append("p");
        }

        // Language
        String langStr = null;
        if (language == SourceLanguage.DUBBED) {
            langStr = "Dublado";
        } else if (language == SourceLanguage.ORIGINAL) {
            langStr = "Legendado";
        } else if (language == SourceLanguage.OTHER) {
            // A null or blank detail falls back to the generic "Outro idioma".
            langStr = otherLanguageDetail != null && !otherLanguageDetail.trim().isEmpty() 
                ? otherLanguageDetail : "Outro idioma";
        }
        if (langStr != null) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(langStr);
        }

        // Server
        if (server != null && !server.trim().isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(server);
        }

        return sb.toString();
    }

    /**
     * Parses stream traits from a stream source object.
     */
    public static SourceTraits parse(Models.StreamSource source) {
        // Yields the same traits as parse(null, null): quality 0, UNKNOWN, no server, empty raw
        // strings.
        if (source == null) {
            return new SourceTraits(0, SourceLanguage.UNKNOWN, null, null, false, "", "");
        }
        return parse(source.getName(), source.getDescription());
    }

    /**
     * Parses stream traits from raw strings.
     */
    public static SourceTraits parse(String name, String description) {
        final String safeName = name != null ? name : "";
        final String safeDesc = description != null ? description : "";

        // Quality sees both strings, language sees one of them, and the server search sees only
        // the description.
        int quality = parseQuality(safeName, safeDesc);
        ParsedLanguage parsedLang = parseLanguage(safeName, safeDesc);
        String server = parseServer(safeDesc);

        return new SourceTraits(quality, parsedLang.language, parsedLang.otherDetail,
            server, parsedLang.isDual, safeName, safeDesc);
    }

    /**
     * Checks run from highest to lowest and the first hit wins, so "Filme 1080p HD" gives 1080,
     * not 720. The joining space keeps the name's last token and the description's first token
     * from fusing into one.
     */
    private static int parseQuality(String name, String desc) {
        String combined = name + " " + desc;
        if (PATTERN_4K.matcher(combined).find()) return 2160;
        if (PATTERN_1080.matcher(combined).find()) return 1080;
        if (PATTERN_720.matcher(combined).find()) return 720;
        // A standalone "HD" with no explicit resolution is treated as 720.
        if (PATTERN_HD_STANDALONE.matcher(combined).find()) return 720;
        if (PATTERN_480.matcher(combined).find()) return 480;
        return 0;
    }

    /**
     * NFD splits each accented letter into a base letter plus combining marks, and removing \p{M}
     * keeps only the base, e.g. "Español" becomes "Espanol".
     */
    private static String stripAccents(String text) {
        if (text == null) return "";
        return Normalizer.normalize(text, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "");
    }

    private static ParsedLanguage parseLanguage(String name, String desc) {
        // A non-blank description takes over completely, so language markers in the name are
        // ignored whenever the description has any text.
        String languageText = desc.trim().isEmpty() ? name : desc;
        // Root-locale lowercasing keeps matching independent of the device language, and accent
        // stripping lets the patterns use unaccented spellings.
        String clean = stripAccents(languageText).toLowerCase(Locale.ROOT);

        boolean isDub = PATTERN_DUBBED.matcher(clean).find();
        boolean isOrig = PATTERN_ORIGINAL.matcher(clean).find();
        boolean isEsp = PATTERN_ESPANHOL.matcher(clean).find();

        // A source is dual when it has both a dub and an original marker, or when a word starts
        // with "dual" ("individual" does not count). Dual sources are reported as DUBBED with the
        // dual flag set.
        boolean isDual = (isDub && isOrig) || PATTERN_DUAL.matcher(clean).find();

        // Checks are ordered dual, dub, original, Spanish, and the first hit decides. For example,
        // "dublado legendado" gives DUBBED with the dual flag, and "legendado espanhol" gives
        // ORIGINAL.
        if (isDual) {
            return new ParsedLanguage(SourceLanguage.DUBBED, null, true);
        }
        if (isDub) {
            return new ParsedLanguage(SourceLanguage.DUBBED, null, false);
        }
        if (isOrig) {
            return new ParsedLanguage(SourceLanguage.ORIGINAL, null, false);
        }
        if (isEsp) {
            return new ParsedLanguage(SourceLanguage.OTHER, "Espanhol", false);
        }
        return new ParsedLanguage(SourceLanguage.UNKNOWN, null, false);
    }

    private static String parseServer(String desc) {
        if (desc == null || desc.trim().isEmpty()) return null;
        
        // Look for a server mention on each line of the description
        String[] lines = desc.split("[\\r\\n]+");
        for (String line : lines) {
            String trimmed = line.trim();
            // On each line "servidor" is tried before "server", since neither word contains the
            // other. The first line with either wins, and the result runs from that word to the
            // line's end. For example, "Fonte: Servidor 2 -" gives "Servidor 2".
            int idx = trimmed.toLowerCase(Locale.ROOT).indexOf("servidor");
            if (idx >= 0) {
                String candidate = trimmed.substring(idx).trim();
                return cleanServerString(candidate);
            }
            idx = trimmed.toLowerCase(Locale.ROOT).indexOf("server");
            if (idx >= 0) {
                String candidate = trimmed.substring(idx).trim();
                return cleanServerString(candidate);
            }
        }
        return null;
    }

    private static String cleanServerString(String raw) {
        if (raw == null) return "";
        // Drops only a trailing run of colons, hyphens, en/em dashes or pipes, then trims the
        // space left before them, e.g. "Servidor 1 |" becomes "Servidor 1".
        return raw.replaceAll("[:\\-–—|]+$", "").trim();
    }

    /**
     * Carries parseLanguage's three results back to parse in a single return value.
     */
    private static final class ParsedLanguage {
        final SourceLanguage language;
        final String otherDetail;
        final boolean isDual;

        ParsedLanguage(SourceLanguage language, String otherDetail, boolean isDual) {
            this.language = language;
            this.otherDetail = otherDetail;
            this.isDual = isDual;
        }
    }

    /**
     * Compares the raw name and description too, so two sources with identical parsed traits but
     * different text are not equal; hashCode uses the same seven fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SourceTraits)) return false;
        SourceTraits that = (SourceTraits) o;
        return quality == that.quality &&
            isDualAudio == that.isDualAudio &&
            language == that.language &&
            Objects.equals(otherLanguageDetail, that.otherLanguageDetail) &&
            Objects.equals(server, that.server) &&
            Objects.equals(rawName, that.rawName) &&
            Objects.equals(rawDescription, that.rawDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hash(quality, language, otherLanguageDetail, server, isDualAudio, rawName, rawDescription);
    }

    @Override
    public String toString() {
        // Shows only quality, language and server; the raw strings, detail and dual flag are left
        // out.
        return "SourceTraits{" +
            "quality=" + quality +
            ", language=" + language +
            ", server='" + server + '\'' +
            '}';
    }
}
