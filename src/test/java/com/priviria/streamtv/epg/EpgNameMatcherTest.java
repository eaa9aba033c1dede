/*
 * Pins down, by example, how EpgNameMatcher.normalize reduces a name to lower-case unaccented
 * words and how matches compares two names after that reduction. Each assertion checks an exact
 * normalized string, so any change to the rules shows up here as a string mismatch.
 */
package com.priviria.streamtv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How channel names and guide display names are brought to one form before matching. */
public class EpgNameMatcherTest {

    @Test
    public void accentsCasePunctuationAndWholeQualityTokensGo() {
        assertEquals("canal noticias 24", EpgNameMatcher.normalize("Canal Notícias 24"));
        assertEquals("esporte total", EpgNameMatcher.normalize("Esporte Total HD"));
        // Runs of spaces collapse to one, and both a quality word and a resolution token are
        // removed as whole words.
        assertEquals("globo", EpgNameMatcher.normalize("GLOBO  FHD 1080p"));
        // The hyphen becomes a word break instead of vanishing, so the number stays a separate
        // word; the parenthesised codec tag is dropped.
        assertEquals("espn 2", EpgNameMatcher.normalize("ESPN-2 (H265)"));
        // Quality tokens count only as whole words.
        assertEquals("1080sports hdtv", EpgNameMatcher.normalize("1080Sports HDTV"));
        assertTrue(EpgNameMatcher.matches("Esporte Total HD", "esporte total"));
        // A trailing number left after normalizing is part of the name, so a numbered channel does
        // not match the unnumbered one.
        assertFalse(EpgNameMatcher.matches("Esporte Total 2", "Esporte Total"));
    }

    @Test
    public void providerTagsBrSuffixAndRegionalFolderGo() {
        assertEquals("globo", EpgNameMatcher.normalize("Globo (BC)"));
        assertEquals("sbt", EpgNameMatcher.normalize("SBT | EmbedTV"));
        assertEquals("band", EpgNameMatcher.normalize("Band.br"));
        assertEquals("band sp", EpgNameMatcher.normalize("Band.br SP"));
        // ".br" only as a suffix: inside a word it stays (as a separate word once the dot goes).
        assertEquals("band brasil", EpgNameMatcher.normalize("Band.brasil"));
        assertEquals("nova cultura", EpgNameMatcher.normalize("Canais de TV Abertos/BR Nova Cultura HD"));
        // Without the two-letter country the folder is not a regional prefix.
        assertEquals("filmes brasil telecine", EpgNameMatcher.normalize("Filmes/Brasil Telecine"));
    }

    @Test
    public void namesLeftEmptyOrOneCharacterNeverMatch() {
        assertEquals("", EpgNameMatcher.normalize(null));
        assertEquals("", EpgNameMatcher.normalize("   "));
        assertEquals("", EpgNameMatcher.normalize("HD"));
        // Dropping the tag leaves one letter, and that counts as empty.
        assertEquals("", EpgNameMatcher.normalize("A (BC)"));
        assertFalse(EpgNameMatcher.matches("HD", "SD"));
        // Two nulls both normalize to the empty string yet do not match, so an empty form never
        // counts as a match.
        assertFalse(EpgNameMatcher.matches(null, null));
    }
}
