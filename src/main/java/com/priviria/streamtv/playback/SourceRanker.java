package com.priviria.streamtv.playback;

import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Ranker that filters compatible stream sources and ranks them based on user's language 
 * preferences and the {@link MaxQuality} cap.
 */
public final class SourceRanker {

    private SourceRanker() {
        // Static utility class, no instantiation
    }

    /**
     * Result of source ranking, encapsulating listed candidates and fallback notices.
     */
    public static final class RankingResult {
        private final List<Models.StreamSource> candidatesToProbe;
        private final Models.StreamSource bestCandidate;
        private final boolean fellBackLanguage;
        private final String fallbackNotice;

        public RankingResult(List<Models.StreamSource> candidatesToProbe, Models.StreamSource bestCandidate, boolean fellBackLanguage, String fallbackNotice) {
            // The list is copied and wrapped, so later changes to the caller's list don't leak in.
            // A null list becomes an empty one.
            this.candidatesToProbe = candidatesToProbe != null ? Collections.unmodifiableList(new ArrayList<>(candidatesToProbe)) : Collections.emptyList();
            this.bestCandidate = bestCandidate;
            this.fellBackLanguage = fellBackLanguage;
            this.fallbackNotice = fallbackNotice;
        }

        /** @return sorted candidates bounded to a max of 6 entries for parallel probing */
        public List<Models.StreamSource> getCandidatesToProbe() {
            return candidatesToProbe;
        }

        /** @return the best candidate ranking result */
        public Models.StreamSource getBestCandidate() {
            return bestCandidate;
        }

        /** @return true if ranking could not match the preferred language and fell back to another language */
        public boolean hasFellBackLanguage() {
            return fellBackLanguage;
        }

        /** @return descriptive notice message, such as "Sem fonte em Dublado; usando Legendado" */
        public String getFallbackNotice() {
            return fallbackNotice;
        }
    }

    /** Configurable maximum quality caps. */
    public enum MaxQuality {
        /**
         * Integer.MAX_VALUE puts every height under the cap, so AUTO orders purely from highest to
         * lowest quality.
         */
        AUTO(Integer.MAX_VALUE, "Automática"),
        Q2160(2160, "4K (2160p)"),
        Q1080(1080, "1080p"),
        Q720(720, "720p");

        private final int maxHeight;
        private final String displayName;

        MaxQuality(int maxHeight, String displayName) {
            this.maxHeight = maxHeight;
            this.displayName = displayName;
        }

        public int getMaxHeight() {
            return maxHeight;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Matching is by substring after upper-casing, so each display name maps back to its
         * constant. For example, "Automática" contains "AUTO", and "4K (2160p)" maps to Q2160.
         * Null or unrecognised input gives Q1080.
         */
        public static MaxQuality fromString(String val) {
            if (val == null) return Q1080; // default conservative cap
            String stripped = val.trim().toUpperCase(Locale.ROOT);
            if (stripped.contains("AUTO")) return AUTO;
            if (stripped.contains("2160") || stripped.contains("4K")) return Q2160;
            if (stripped.contains("1080")) return Q1080;
            if (stripped.contains("720")) return Q720;
            return Q1080;
        }
    }

    /** Configurable language preferences. */
    public enum PreferredLanguage {
        DUBBED("Dublado"),
        ORIGINAL("Original / Legendado"),
        ANY("Qualquer idioma");

        private final String displayName;

        PreferredLanguage(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public static PreferredLanguage fromString(String val) {
            if (val == null) return DUBBED; // default preferred language
            String stripped = val.trim().toUpperCase(Locale.ROOT);
            // "LEG" matches "Legendado", so the display name "Original / Legendado" maps to
            // ORIGINAL. "Dublado" matches neither check and falls through to DUBBED.
            if (stripped.contains("ORIGINAL") || stripped.contains("LEG")) return ORIGINAL;
            if (stripped.contains("ANY") || stripped.contains("QUALQUER")) return ANY;
            return DUBBED;
        }
    }

    /**
     * Filters and ranks sources.
     * <p>
     * Ranking order:
     * 1. Language: Preferred language source matches outrank unknown language info,
     *    which outrank alternative language sources.
     * 2. Quality: Sources satisfying the maximum quality threshold outrank over-quality sources.
     *    Under-quality sources are ranked from highest to lowest (e.g., 1080p before 720p).
     *    Over-quality sources are ranked from lowest to highest (e.g., 1080p before 4K).
     * 3. Retains provider-supplied order as the final tie-breaker.
     *
     * @param sources the sources fetched for the item
     * @param maxQuality maximum quality preference
     * @param preferredLanguage preferred language preference
     * @return ranking result including top 6 candidates for probing
     */
    public static RankingResult rank(
            List<Models.StreamSource> sources,
            MaxQuality maxQuality,
            PreferredLanguage preferredLanguage
    ) {
        // An empty result has a null best candidate, and the caller reports an error on the empty
        // candidate list.
        if (sources == null || sources.isEmpty()) {
            return new RankingResult(Collections.emptyList(), null, false, null);
        }

        // These null defaults match what fromString(null) returns.
        MaxQuality capQuality = maxQuality != null ? maxQuality : MaxQuality.Q1080;
        PreferredLanguage prefLang = preferredLanguage != null ? preferredLanguage : PreferredLanguage.DUBBED;

        // 1. Filter out null and non-playable sources
        List<Models.StreamSource> validSources = new ArrayList<>();
        for (Models.StreamSource s : sources) {
            if (s != null && s.isPlayable()) {
                validSources.add(s);
            }
        }

        if (validSources.isEmpty()) {
            return new RankingResult(Collections.emptyList(), null, false, null);
        }

        // 2. Parse metadata traits and remember provider order
        final Map<Models.StreamSource, SourceTraits> traitsMap = new IdentityHashMap<>();
        // Identity maps keep equal but distinct source objects apart, and the comparator looks up
        // the same instances that were put here.
        final Map<Models.StreamSource, Integer> providerIndexMap = new IdentityHashMap<>();
        // The index is the position after filtering, which preserves provider order as the final
        // tie-breaker and makes the order total.
        for (int i = 0; i < validSources.size(); i++) {
            Models.StreamSource source = validSources.get(i);
            traitsMap.put(source, SourceTraits.parse(source));
            providerIndexMap.put(source, i);
        }

        // 3. Deterministic ranking sort comparator
        validSources.sort((s1, s2) -> {
            SourceTraits t1 = traitsMap.get(s1);
            SourceTraits t2 = traitsMap.get(s2);

            // Language tier (0 = matching preferred, 1 = unknown, 2 = alternative)
            int langTier1 = getLanguageTier(t1, prefLang);
            int langTier2 = getLanguageTier(t2, prefLang);
            if (langTier1 != langTier2) {
                return Integer.compare(langTier1, langTier2);
            }

            // Quality tie-breaker
            int q1 = t1.getQuality();
            int q2 = t2.getQuality();
            // For example, with a 1080 cap the heights 480, 720, 1080 and 2160 sort as 1080, 720,
            // 480, 2160.
            int qualityComparison = compareQuality(q1, q2, capQuality.getMaxHeight());
            if (qualityComparison != 0) {
                return qualityComparison;
            }

            // Final tie-breaker: keep provider order stable
            return Integer.compare(providerIndexMap.get(s1), providerIndexMap.get(s2));
        });

        // validSources is non-empty here because of the earlier check, so index 0 exists.
        Models.StreamSource bestCandidate = validSources.get(0);
        SourceTraits bestTraits = traitsMap.get(bestCandidate);

        // 4. Determine language fallback notices by examining whether the best source matches preferred language
        int bestLangTier = getLanguageTier(bestTraits, prefLang);
        boolean langFallback = false;
        String fallbackNotice = null;
        int bestQuality = bestTraits.getQuality();

        // With ANY every source is tier 0, so no fallback notice is ever produced.
        if (prefLang != PreferredLanguage.ANY) {
            if (bestLangTier > 0) {
                // If the preferred language is unavailable, we fell back
                langFallback = true;
                String fallbackLangName = bestTraits.getOtherLanguageDetail();
                if (fallbackLangName == null || fallbackLangName.trim().isEmpty()) {
                    // Without an explicit language detail, the name is derived from the parsed
                    // language. For example, preferring DUBBED with an ORIGINAL best source gives
                    // "Sem fonte em Dublado; usando Legendado". An unknown language gives "outra
                    // fonte".
                    fallbackLangName = bestTraits.getLanguage() == SourceTraits.SourceLanguage.ORIGINAL ? "Legendado" : (bestTraits.getLanguage() == SourceTraits.SourceLanguage.DUBBED ? "Dublado" : "outra fonte");
                }
                fallbackNotice = "Sem fonte em " + prefLang.getDisplayName() + "; usando " + fallbackLangName;
            }
        }

        // 5. Build bounded candidates to probe: top candidates of the SAME language AND SAME quality
        //    as the best candidate, bounded to 6 entries, dropping duplicate URLs
        List<Models.StreamSource> candidatesToProbe = new ArrayList<>();
        Set<String> probedUrls = new HashSet<>();

        for (Models.StreamSource s : validSources) {
            SourceTraits t = traitsMap.get(s);
            
            // Bound to the SAME language tier as the best candidate
            if (getLanguageTier(t, prefLang) != bestLangTier) {
                continue;
            }
            
            // Probing depth is strictly capped to the SAME quality slot (all 4K or all 1080p etc.)
            if (t.getQuality() != bestQuality) {
                continue;
            }

            // URLs are trimmed before the duplicate check, and a blank URL is never probed here.
            String url = s.getUrl() != null ? s.getUrl().trim() : "";
            if (url.isEmpty()) {
                continue;
            }

            // Drop duplicate probe URLs
            if (probedUrls.add(url)) {
                candidatesToProbe.add(s);

                // Bounded to max 6 candidates to probe in parallel
                if (candidatesToProbe.size() >= 6) {
                    break;
                }
            }
        }

        // Ensure the best candidate is at least in candidatesToProbe even if only one element exists
        if (candidatesToProbe.isEmpty()) {
            candidatesToProbe.add(bestCandidate);
        }

        return new RankingResult(candidatesToProbe, bestCandidate, langFallback, fallbackNotice);
    }

    private static int getLanguageTier(SourceTraits traits, PreferredLanguage pref) {
        // ANY gives every source tier 0, so language never affects order.
        if (pref == PreferredLanguage.ANY) {
            return 0;
        }

        if (traits.matchesLanguage(pref)) {
            return 0; // Tier 0: matches preferred
        }

        if (traits.getLanguage() == SourceTraits.SourceLanguage.UNKNOWN) {
            return 1; // Tier 1: unknown
        }

        return 2; // Tier 2: alternative (e.g. showing Dublado when Legendado is preferred)
    }

    private static int compareQuality(int a, int b, int maxQualityHeight) {
        if (a == b) {
            return 0;
        }

        // A height equal to the cap counts as under the cap.
        boolean aUnderCap = a <= maxQualityHeight;
        boolean bUnderCap = b <= maxQualityHeight;

        if (aUnderCap && bUnderCap) {
            return Integer.compare(b, a); // Within cap: higher is better -> descending
        }

        if (!aUnderCap && !bUnderCap) {
            return Integer.compare(a, b); // Over cap: lower is better -> ascending
        }

        // One is under cap and other is over cap:
        return aUnderCap ? -1 : 1; // under-cap outranks over-cap
    }
}
