/*
 * Maps genre labels, in English or Portuguese and with any accents, case or punctuation, to one
 * canonical English name so genres from different sources can be compared. The static table is
 * filled once at class load from alias lists. Each key is stored in the same normalized form that
 * lookups use. Labels without an alias fall through as their normalized text, so unknown genres
 * still compare by spelling.
 */
package com.priviria.streamtv.addons;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GenreMatcher {
    /**
     * Declared before the static block so it exists when alias fills it. A key listed twice keeps
     * the last canonical name.
     */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();

    static {
        alias("action", "acao", "action", "acao e aventura", "action adventure");
        alias("adventure", "aventura", "adventure");
        alias("animation", "animacao", "animation");
        alias("anime", "anime");
        alias("biography", "biografia", "biography");
        alias("comedy", "comedia", "comedy");
        alias("crime", "crime");
        alias("documentary", "documentario", "documentary");
        alias("drama", "drama");
        alias("family", "familia", "family");
        alias("fantasy", "fantasia", "fantasy");
        alias("film noir", "film noir", "noir");
        alias("game show", "game show");
        alias("history", "historia", "history");
        alias("horror", "terror", "horror");
        alias("kids", "infantil", "kids");
        alias("music", "musica", "music", "musical");
        alias("mystery", "misterio", "mystery");
        alias("news", "noticias", "news");
        alias("reality", "realidade", "reality", "reality show");
        alias("romance", "romance");
        alias("sci-fi", "ficcao cientifica", "sci fi", "science fiction", "sci fi fantasy");
        alias("short", "curta", "curta metragem", "short");
        alias("soap", "novela", "soap", "soap opera");
        alias("sport", "esporte", "sport", "sports");
        alias("superhero", "super heroi", "superhero");
        alias("talk show", "talk show", "programa de entrevistas");
        alias("thriller", "suspense", "thriller");
        alias("tv movie", "cinema tv", "tv movie", "filme de tv");
        alias("war", "guerra", "war", "war politics");
        alias("western", "faroeste", "western");
    }

    private GenreMatcher() {
    }

    private static void alias(String canonical, String... keys) {
        for (String key : keys) {
            ALIASES.put(normalize(key), canonical);
        }
    }

    /**
     * Decomposes accented letters and drops the combining marks, then lowercases. Each run of
     * other characters becomes one space, so "Ficção Científica" and "ficcao-cientifica" both
     * become ficcao cientifica.
     */
    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return withoutAccents.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    public static String canonicalize(String genre) {
        String normalized = normalize(genre);
        if (normalized.isEmpty()) {
            return "";
        }
        // Canonical names map to themselves as well. For example, sci-fi normalizes to sci fi and
        // returns sci-fi, so canonicalizing twice gives the same result.
        String canonical = ALIASES.get(normalized);
        return canonical != null ? canonical : normalized;
    }

    public static List<String> canonicalizeAll(List<String> genres) {
        if (genres == null || genres.isEmpty()) {
            return Collections.emptyList();
        }
        // Keeps first-seen order and drops empty values and duplicates after canonicalizing.
        List<String> canonical = new ArrayList<String>();
        for (String genre : genres) {
            String value = canonicalize(genre);
            if (!value.isEmpty() && !canonical.contains(value)) {
                canonical.add(value);
            }
        }
        return canonical;
    }

    public static boolean matches(String genreA, String genreB) {
        String a = canonicalize(genreA);
        // Two inputs that normalize to nothing never match, not even each other.
        return !a.isEmpty() && a.equals(canonicalize(genreB));
    }

    public static String findMatchingOption(List<String> options, List<String> canonicalGenres) {
        if (options == null || options.isEmpty() || canonicalGenres == null || canonicalGenres.isEmpty()) {
            return null;
        }
        // The wanted genres are canonicalized again, so raw labels work as well as canonical ones.
        // The result is the first option, in the caller's order and original spelling, whose
        // canonical form is wanted.
        Set<String> wanted = new HashSet<String>();
        for (String genre : canonicalGenres) {
            String canonical = canonicalize(genre);
            if (!canonical.isEmpty()) {
                wanted.add(canonical);
            }
        }
        if (wanted.isEmpty()) {
            return null;
        }
        for (String option : options) {
            if (wanted.contains(canonicalize(option))) {
                return option;
            }
        }
        return null;
    }
}
