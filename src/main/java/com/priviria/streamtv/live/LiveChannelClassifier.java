/*
 * Sorts a live channel into a LiveChannelGroup from its name, its metadata categories and its
 * picture height, or returns null when nothing fits. A height of 2160 or more, or a 4K-type token
 * in the raw name, is checked first. Otherwise the name and each category are reduced by
 * canonicalKey to lowercase, accent-free words and joined into one string, and an ordered chain of
 * substring tests picks the group. canonicalKey relies on ChannelNames to strip provider tags
 * before it normalises the text.
 */
package com.priviria.streamtv.live;

import com.priviria.streamtv.model.ChannelNames;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class LiveChannelClassifier {
    /**
     * Quality tokens count only as whole words bounded by whitespace or the string's ends. The
     * match takes the preceding space, so it is replaced with a space. In "Globo HD" the "HD"
     * goes, but in "Globo HD." it stays, because a dot follows it.
     */
    private static final Pattern QUALITY_NOISE = Pattern.compile(
            "(?i)(?:^|\\s)(?:4k|uhd|2160p?|fhd|1080p?|hd|720p?|sd|480p?)(?=\\s|$)");

    private LiveChannelClassifier() {
    }

    /** Lowercase comparison key without provider tags, accents, quality tokens or punctuation. */
    public static String canonicalKey(String name) {
        String key = ChannelNames.cleanName(name);
        // NFD splits an accented letter into its base letter plus a combining mark, and removing
        // \p{M} keeps only the base, so "Notícias" becomes "Noticias" and "ç" becomes "c".
        key = Normalizer.normalize(key, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        key = QUALITY_NOISE.matcher(key).replaceAll(" ");
        // Runs after accent removal, so "é" survives as "e" instead of becoming a space. A null
        // name has already become "" through cleanName, so the key is "".
        return key.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    public static LiveChannelGroup classify(String rawName,
            List<String> metadataCategories, int verticalResolution) {
        return classify(rawName, metadataCategories, 0, verticalResolution);
    }

    public static LiveChannelGroup classify(String rawName,
            List<String> metadataCategories, int resolutionWidth, int resolutionHeight) {
        // Height alone decides 4K before the name is read, so a 2160-line stream is FOUR_K
        // whatever it is called.
        if (resolutionHeight >= 2160) return LiveChannelGroup.FOUR_K;
        // The raw name is tested because canonicalKey removes "4k", "uhd" and "2160" as quality
        // noise, so the later text never contains them. Only the name is checked here, not the
        // categories; "Telecine 4K" at 1080 lines still gives FOUR_K.
        String original = rawName == null ? "" : rawName.toLowerCase(Locale.ROOT);
        if (Pattern.compile("(?i)(?:^|\\s|\\b)(?:4k|uhd|2160p?)(?:\\s|\\b|$)").matcher(original).find()) {
            return LiveChannelGroup.FOUR_K;
        }
        // Name and category labels are joined into one string, so a category alone can decide the
        // group. The spaces around it let a term written with spaces, as " id ", match whole words.
        String text = " " + normalizedText(rawName, metadataCategories) + " ";

        // These are plain substring tests, so short terms such as "f1" also match inside longer
        // words. The order of the checks therefore decides the result.
        if (contains(text, "discovery kids", "disney junior", "disney jr", "disney channel",
                "disney", "nick jr", "nickelodeon", "cartoon network", "gloob", "tooncast",
                "boomerang", "dreamworks", "animax")) return LiveChannelGroup.KIDS;
        // Branded news names come before OPEN, so "globo news" is not taken by the plain "globo"
        // term.
        if (contains(text, "globo news", "globonews", "record news", "recordnews",
                "band news", "bandnews", "jp news")) return LiveChannelGroup.NEWS;
        // Placed before MOVIES_SERIES and OPEN, which would otherwise catch "tnt", "space" or
        // "band" inside these names.
        if (contains(text, "tnt sports", "space sports", "band sports", "bandsports"))
            return LiveChannelGroup.SPORTS;
        // Football is tested before general sports, so "ESPN Futebol" gives FOOTBALL rather than
        // SPORTS.
        if (contains(text, "futebol", "football", "premiere", "brasileirao", "conmebol",
                "libertadores", "champions", "uefa", "copa do brasil", "nosso futebol", "fifa"))
            return LiveChannelGroup.FOOTBALL;
        if (contains(text, "esporte", "esportes", "sports", "sportv", "espn", "combate",
                "u fc", "ufc", "nba", "tenis", "dazn", "cazetv", "caze tv", "canal goat",
                "fox sports", "wwe", "motogp", "formula 1", "f1", "golf", "surf", "radical"))
            return LiveChannelGroup.SPORTS;
        if (contains(text, "filme", "filmes", "cinema", "cine", "serie", "series",
                "hbo", "telecine", "warner", "universal tv", "amc", "paramount", "megapix",
                "sony", "axn", "tnt", "space", "star channel", "fx", "studio universal",
                "cinemax", "tcm")) return LiveChannelGroup.MOVIES_SERIES;
        if (contains(text, "aberto", "abertos", "globo", "sbt", "record", "band", "rede tv",
                "redetv", "tv cultura", "gazeta", "tv brasil", "rede vida", "redevida",
                "futura", "aparecida", "tv aparecida", "rbtv")) return LiveChannelGroup.OPEN;
        // "discovery" here catches the remaining Discovery names; "Discovery Kids" has already
        // been sent to KIDS by the first test.
        if (contains(text, "variedade", "variedades", "entretenimento", "cultura", "lifestyle",
                "humor", "reality", "musica", "shows", "mtv", "multishow", "viva", "gnt", "e!",
                "discovery", "national geographic", "nat geo", "history", "animal planet",
                "tlc", "curta", "arte", "food network", "hgtv", "investigation discovery",
                " id ", "travel")) return LiveChannelGroup.CULTURE_VARIETY;
        // Generic news words are tested late, so names already matched as open, movie or culture
        // channels keep that group.
        if (contains(text, "noticia", "noticias", "news", "cnn", "jovem pan", "jovempan",
                "bbc", "bloomberg")) return LiveChannelGroup.NEWS;
        if (contains(text, "infantil", "infantis", "kids", "cartoon", "nick", "desenho",
                "desenhos", "animacao")) return LiveChannelGroup.KIDS;
        // Reached for an empty or unmatched name with no matching category.
        return null;
    }

    private static String normalizedText(String rawName,
            List<String> metadataCategories) {
        // The name comes first, then each category label after a space. A null list or null
        // entries add nothing, and each label loses its "Canais |" prefix before canonicalKey
        // runs.
        StringBuilder builder = new StringBuilder(canonicalKey(rawName));
        if (metadataCategories != null) {
            for (String category : metadataCategories) {
                if (category != null) {
                    builder.append(' ')
                            .append(canonicalKey(ChannelNames.categoryLabel(category)));
                }
            }
        }
        return builder.toString();
    }

    private static boolean contains(String source, String... terms) {
        // Returns at the first term found, so the order of terms inside one list does not change
        // the result.
        for (String term : terms) if (source.contains(term)) return true;
        return false;
    }
}
