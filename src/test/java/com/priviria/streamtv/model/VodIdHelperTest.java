/*
 * Checks how VodIdHelper.parse splits a video id into root, season and episode, falling back to a
 * second id when the first is blank, and how isRawId tells id-shaped text from a readable title.
 */
package com.priviria.streamtv.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Video ids as "root:season:episode", "root:episode" or a bare root. */
public class VodIdHelperTest {

    @Test
    public void parsesSeasonAndEpisodeFromTheVideoIdOrTheFallback() {
        // The input is padded with spaces and the root comes back without them, so parse trims
        // first; the fallback "tt0" is ignored because the video id itself is present.
        VodIdHelper.ParsedId full = VodIdHelper.parse(" tt9900101:2:3 ", "tt0");
        assertEquals("tt9900101", full.getRootId());
        assertEquals(Integer.valueOf(2), full.getSeason());
        assertEquals(Integer.valueOf(3), full.getEpisode());
        assertEquals("T2 · E3", full.formatEpisodeCode());

        // With only two parts, the second is read as the episode and the season stays null, so the
        // code shows the episode alone.
        VodIdHelper.ParsedId episodeOnly = VodIdHelper.parse("kitsu:5", null);
        assertEquals("kitsu", episodeOnly.getRootId());
        assertNull(episodeOnly.getSeason());
        assertEquals("E5", episodeOnly.formatEpisodeCode());

        // A non-numeric season part gives a null season, but the episode still parses and the code
        // falls back to the episode-only form.
        VodIdHelper.ParsedId badSeason = VodIdHelper.parse("tt1:x:2", null);
        assertNull(badSeason.getSeason());
        assertEquals("E2", badSeason.formatEpisodeCode());

        // An empty video id takes the fallback as its root. With both arguments null the root is
        // the empty string, not null, so callers can use it without a null check.
        VodIdHelper.ParsedId movie = VodIdHelper.parse("", "tt9900001");
        assertEquals("tt9900001", movie.getRootId());
        assertFalse(movie.isEpisode());
        assertEquals("", movie.formatEpisodeCode());
        assertEquals("", VodIdHelper.parse(null, null).getRootId());
    }

    @Test
    public void rawIdsAreTheOnesNotFitToShowAsTitles() {
        assertTrue(VodIdHelper.isRawId("tt9900101:1:2"));
        assertTrue(VodIdHelper.isRawId("tt9900001"));
        assertTrue(VodIdHelper.isRawId("nome-serie:4"));
        // Blank text counts as raw, so it is never shown as a title.
        assertTrue(VodIdHelper.isRawId("  "));
        assertFalse(VodIdHelper.isRawId("O Farol do Fim do Mundo"));
        // A four-part colon string is not treated as an id, even though its last three parts are
        // numbers.
        assertFalse(VodIdHelper.isRawId("Temporada:1:2:3"));
    }
}
