package com.priviria.streamtv.epg;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Channel-name normalization used to match channels against EPG entries. */
public final class EpgNameMatcher {

    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern PROVIDER_TAG_PAREN
            = Pattern.compile("(?i)\\((?:bc|bestcine|embedtv)\\)");
    private static final Pattern PROVIDER_TAG_PIPE
            = Pattern.compile("(?i)\\|\\s*(?:bestcine|embedtv)");
    /* Strips a ".br" suffix ("Band.br" → "Band"). The (?=[\s\p{Punct}]|$)
     * guard only lets it match when followed by whitespace, punctuation or the
     * end of the name. */
    private static final Pattern TRAILING_BR
            = Pattern.compile("(?i)\\.br(?=[\\s\\p{Punct}]|$)");
    /* "Canais de TV Abertos/BR Nova Cultura" → "Nova Cultura". Only strip a
     * leading regional-folder prefix ("<words>/<2-letter country>") when one exists. */
    private static final Pattern REGIONAL_PREFIX
            = Pattern.compile("^[a-z\\s-]+/[a-z]{2}\\s+");
    private static final Pattern PUNCTUATION = Pattern.compile("[^a-z0-9\\s]");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    /* Quality and codec tokens that shouldn't change channel identity (Globo vs
     * Globo HD vs Globo FHD are the same channel). They are only dropped as whole
     * tokens ("1080p" only, never "1080" inside "1080sports"). */
    private static final Set<String> NOISE_TOKENS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "hd", "fhd", "uhd", "4k", "sd",
                    "h265", "hevc",
                    "1080p", "1080i", "720p", "480p", "480i", "2160p")));

    private EpgNameMatcher() {}

    /* Returns the canonical form used for matching. Empty string if the input
     * has no usable characters left after normalization. */
    public static String normalize(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        // NFD splits accented letters into a base letter plus a combining mark, so the next step
        // can drop only the mark. For example, "Notícias" becomes "noticias" and still matches an
        // unaccented guide entry.
        String s = Normalizer.normalize(name, Normalizer.Form.NFD);
        s = DIACRITICS.matcher(s).replaceAll("");
        // Locale.ROOT keeps the lowercasing the same whatever the device language is. This must
        // run before REGIONAL_PREFIX and PUNCTUATION, which only accept a-z.
        s = s.toLowerCase(Locale.ROOT);
        s = PROVIDER_TAG_PAREN.matcher(s).replaceAll(" ");
        s = PROVIDER_TAG_PIPE.matcher(s).replaceAll(" ");
        // This must run before PUNCTUATION, which would otherwise remove the dot and leave "br"
        // behind as a separate word. The trim is needed because REGIONAL_PREFIX is anchored at the
        // start.
        s = TRAILING_BR.matcher(s).replaceAll(" ").trim();
        // This runs before PUNCTUATION so the "/" it needs is still present. Example: "canais de
        // tv abertos/br nova cultura hd" becomes "nova cultura hd", and then "nova cultura" once
        // the noise tokens are dropped.
        s = REGIONAL_PREFIX.matcher(s).replaceFirst("");
        s = PUNCTUATION.matcher(s).replaceAll(" ");
        // Splitting a blank string yields one empty element, which the loop skips.
        String[] words = SPACES.split(s.trim());
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (NOISE_TOKENS.contains(w)) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
        }
        String res = sb.toString();
        // A single-character result is treated as unusable and returned as empty, the same as
        // blank input.
        if (res.length() < 2) return "";
        return res;
    }

    /* True when both names normalize to the same non-empty string. Empty results
     * NEVER match — protects against failure modes where every channel that
     * normalizes to "" would otherwise collide. */
    public static boolean matches(String name1, String name2) {
        String n1 = normalize(name1);
        String n2 = normalize(name2);
        return !n1.isEmpty() && n1.equals(n2);
    }
}
