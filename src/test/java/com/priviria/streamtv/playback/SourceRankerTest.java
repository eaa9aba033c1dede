/*
 * Tests how SourceRanker.rank orders sources and what its RankingResult reports. Each source is
 * built from a name that carries the quality and a description that carries the language. The URL
 * is derived from the name, so sources with different names never share an address. The tests
 * check the best candidate, the full order, the language fallback notice and the list of
 * candidates to probe. The full order is read by ranking a list, removing the best and ranking
 * again. Across the tests, the language tier comes first, then quality against the cap, then the
 * provider's order.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.SourceRanker.MaxQuality;
import com.priviria.streamtv.playback.SourceRanker.PreferredLanguage;
import com.priviria.streamtv.playback.SourceRanker.RankingResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order in which the automatic choice tries sources, and what it tells the user. */
public class SourceRankerTest {

    /**
     * Builds a source whose transport is detected from the URL alone; every field after the URL is
     * null.
     */
    private static Models.StreamSource source(String name, String description, String url) {
        return new Models.StreamSource("frost", name, description, Models.StreamTransport.detect(url, null),
                url, null, null, null, null, null, null);
    }

    private static Models.StreamSource http(String name, String description) {
        return source(name, description, "http://h/" + name.replace(' ', '_') + ".mp4");
    }

    private static List<String> names(List<Models.StreamSource> sources) {
        List<String> out = new ArrayList<>();
        for (Models.StreamSource s : sources) out.add(s.getName());
        return out;
    }

    @Test
    public void languageTierComesBeforeQuality() {
        // The names give the qualities 1080, 720, 1080 and 480, and the descriptions give subbed,
        // dubbed, none and dual audio.
        Models.StreamSource subbed = http("A 1080p", "Legendado");
        Models.StreamSource dubbed = http("B 720p", "Dublado");
        Models.StreamSource unknown = http("C 1080p", "");
        Models.StreamSource dual = http("D 480p", "Dual Áudio");
        List<Models.StreamSource> all = Arrays.asList(subbed, dubbed, unknown, dual);

        // A dual-audio source matches either preference; unknown language beats the other one.
        assertSame(dubbed, SourceRanker.rank(all, MaxQuality.Q1080, PreferredLanguage.DUBBED).getBestCandidate());
        // With ORIGINAL, both subbed (1080p) and dual (480p) match the preference, and the higher
        // quality wins.
        assertSame(subbed, SourceRanker.rank(all, MaxQuality.Q1080, PreferredLanguage.ORIGINAL).getBestCandidate());
        // Without the dubbed source, dual audio is the only match for DUBBED. It beats the 1080p
        // unknown source even though it is only 480p.
        assertSame(dual, SourceRanker.rank(Arrays.asList(subbed, unknown, dual), MaxQuality.Q1080,
                PreferredLanguage.DUBBED).getBestCandidate());
        // When nothing matches, unknown language ranks above the mismatched subbed source, even
        // though both are 1080p.
        assertSame(unknown, SourceRanker.rank(Arrays.asList(subbed, unknown), MaxQuality.Q1080,
                PreferredLanguage.DUBBED).getBestCandidate());
        // ANY leaves quality alone to decide, and equal quality keeps the provider's order.
        assertSame(subbed, SourceRanker.rank(all, MaxQuality.Q1080, PreferredLanguage.ANY).getBestCandidate());
    }

    @Test
    public void qualityUnderTheCapGoesHighestFirstThenOverTheCapLowestFirst() {
        List<Models.StreamSource> all = Arrays.asList(http("480p", "Dublado"), http("4K", "Dublado"),
                http("720p", "Dublado"), http("1080p", "Dublado"), http("sem qualidade", "Dublado"));
        // With a 720 cap: 720 and 480 come first, highest first. The source with no quality token
        // follows them. Then 1080 and 4K, which are over the cap, come lowest first.
        assertEquals(Arrays.asList("720p", "480p", "sem qualidade", "1080p", "4K"),
                order(all, MaxQuality.Q720));
        assertEquals(Arrays.asList("1080p", "720p", "480p", "sem qualidade", "4K"),
                order(all, MaxQuality.Q1080));
        // AUTO applies no cap, so the highest quality, 4K, is best.
        assertEquals("4K", SourceRanker.rank(all, MaxQuality.AUTO, PreferredLanguage.DUBBED)
                .getBestCandidate().getName());
    }

    /** The ranked order, read off the best candidate of shrinking lists. */
    private static List<String> order(List<Models.StreamSource> sources, MaxQuality cap) {
        // Copied into an ArrayList because the list from Arrays.asList cannot shrink.
        List<Models.StreamSource> left = new ArrayList<>(sources);
        List<String> out = new ArrayList<>();
        // Each pass removes one source, so the loop ranks n times. It needs a non-null best for
        // every remaining list, which holds here because all sources are plain HTTP.
        while (!left.isEmpty()) {
            Models.StreamSource best = SourceRanker.rank(left, cap, PreferredLanguage.DUBBED).getBestCandidate();
            out.add(best.getName());
            left.remove(best);
        }
        return out;
    }

    @Test
    public void fallingBackToAnotherLanguageSaysWhich() {
        RankingResult subbedOnly = SourceRanker.rank(Arrays.asList(http("1080p", "Legendado")),
                MaxQuality.Q1080, PreferredLanguage.DUBBED);
        // A subbed-only list under DUBBED still yields a best candidate, but it is marked as a
        // fallback.
        assertTrue(subbedOnly.hasFellBackLanguage());
        assertEquals("Sem fonte em Dublado; usando Legendado", subbedOnly.getFallbackNotice());

        // The notice names ORIGINAL as "Original / Legendado" and names another language by its
        // detail, here "Espanhol".
        assertEquals("Sem fonte em Original / Legendado; usando Espanhol", SourceRanker.rank(
                Arrays.asList(http("1080p", "Audio Español")), MaxQuality.Q1080, PreferredLanguage.ORIGINAL)
                .getFallbackNotice());
        // A source with no language in its description is reported as "outra fonte".
        assertEquals("Sem fonte em Dublado; usando outra fonte", SourceRanker.rank(
                Arrays.asList(http("1080p", "")), MaxQuality.Q1080, PreferredLanguage.DUBBED).getFallbackNotice());

        RankingResult any = SourceRanker.rank(Arrays.asList(http("1080p", "Legendado")),
                MaxQuality.Q1080, PreferredLanguage.ANY);
        // ANY never falls back, and the notice is then null rather than an empty string.
        assertFalse(any.hasFellBackLanguage());
        assertNull(any.getFallbackNotice());
    }

    @Test
    public void probeCandidatesShareTheBestTierAndQualityWithoutRepeatsOrUnplayables() {
        List<Models.StreamSource> all = new ArrayList<>();
        // The torrent and external sources have no HTTP URL. The empty result at the end shows
        // they are never candidates.
        all.add(new Models.StreamSource("frost", "Torrent 1080p", "Dublado", Models.StreamTransport.TORRENT,
                null, "abc", 0, null, null, null, null));
        all.add(new Models.StreamSource("frost", "Externo 1080p", "Dublado", Models.StreamTransport.EXTERNAL,
                null, null, null, null, null, null, "https://example.com/x"));
        // Seven equal dubbed 1080p sources, while only six are expected in the probe list. This
        // pins the limit at six.
        for (int i = 1; i <= 7; i++) all.add(http("S" + i + " 1080p", "Dublado"));
        // Its URL is S1's with a trailing space. It is left out of the probe list, so it counts as
        // a repeat of S1.
        all.add(source("Repetida 1080p", "Dublado", "http://h/S1_1080p.mp4 "));
        all.add(http("Outra 720p", "Dublado"));
        all.add(http("Legendada 1080p", "Legendado"));

        // The probe list keeps only the best tier and quality: dubbed 1080p. It leaves out the
        // 720p and subbed sources and keeps the provider's order.
        RankingResult result = SourceRanker.rank(all, MaxQuality.Q1080, PreferredLanguage.DUBBED);
        assertEquals(Arrays.asList("S1 1080p", "S2 1080p", "S3 1080p", "S4 1080p", "S5 1080p", "S6 1080p"),
                names(result.getCandidatesToProbe()));
        assertEquals("S1 1080p", result.getBestCandidate().getName());

        // The first two entries are the torrent and the external source. With nothing playable,
        // best is null and the probe list is empty rather than null.
        RankingResult none = SourceRanker.rank(all.subList(0, 2), MaxQuality.Q1080, PreferredLanguage.DUBBED);
        assertNull(none.getBestCandidate());
        assertTrue(none.getCandidatesToProbe().isEmpty());
    }
}
