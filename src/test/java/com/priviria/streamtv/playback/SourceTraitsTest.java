/*
 * Tests SourceTraits.parse, which reads quality, language, dual audio, another language's detail
 * and a server label from a source's name and description. It also tests the summary line built
 * from those traits. The quality found is the highest recognised token, read across name and
 * description together. The language comes from the description when it names one, else from the
 * name. matchesLanguage decides which preferences a source satisfies; dual audio satisfies both
 * DUBBED and ORIGINAL, and ANY is satisfied by any language.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.playback.SourceRanker.PreferredLanguage;
import com.priviria.streamtv.playback.SourceTraits.SourceLanguage;

import org.junit.Test;

/** What the ranking and the source list read off a source's name and description. */
public class SourceTraitsTest {

    private static int quality(String name) {
        // The description is empty, so only the name is read.
        return SourceTraits.parse(name, "").getQuality();
    }

    @Test
    public void qualityIsTheHighestTokenFound() {
        assertEquals(2160, quality("Filme 4K HDR"));
        // Both "UHD" and "1080p" are present, and the higher, 2160, is kept.
        assertEquals(2160, quality("UHD 1080p"));
        assertEquals(1080, quality("Movie_1080p.mkv"));
        assertEquals(720, quality("Movie_720p.mkv"));
        assertEquals(480, quality("Movie_480p.mkv"));
        // "Full HD" counts as 1080 even though "HD" alone is 720.
        assertEquals(1080, quality("Full HD"));
        assertEquals(1080, quality("FHD"));
        assertEquals(720, quality("WEB-DL 720p"));
        assertEquals(720, quality("HD"));
        assertEquals(480, quality("SD"));
        // "HDR" contains "HD" but yields no quality, so tokens must stand as whole words.
        assertEquals(0, quality("HDR"));
        // "10800" contains "1080" but is not read as a quality.
        assertEquals(0, quality("Fonte 10800"));
        // Name and description are read together.
        assertEquals(720, SourceTraits.parse("FrostView", "Título · 720p").getQuality());
    }

    @Test
    public void languageComesFromTheDescriptionElseTheName() {
        // The description wins over the name: the name says "Dublado", but the description names
        // original audio.
        SourceTraits subbed = SourceTraits.parse("Dublado 1080p", "Áudio original, legenda PT");
        assertEquals(SourceLanguage.ORIGINAL, subbed.getLanguage());
        // A description of only whitespace counts as no language, so the name decides.
        assertEquals(SourceLanguage.DUBBED, SourceTraits.parse("Dublado 1080p", " ").getLanguage());
        assertEquals(SourceLanguage.DUBBED, SourceTraits.parse("x", "Áudio Português").getLanguage());
        // "PT-BR" alone is enough to mark a source as dubbed.
        assertEquals(SourceLanguage.DUBBED, SourceTraits.parse("x", "PT-BR").getLanguage());
        // A quality token alone carries no language, so the result is UNKNOWN.
        assertEquals(SourceLanguage.UNKNOWN, SourceTraits.parse("x", "1080p").getLanguage());

        // Naming both dubbed and subbed marks the source as dual audio, which matches either
        // preference.
        SourceTraits dual = SourceTraits.parse("x", "Dublado + Legendado");
        assertTrue(dual.isDualAudio());
        assertTrue(dual.matchesLanguage(PreferredLanguage.DUBBED) && dual.matchesLanguage(PreferredLanguage.ORIGINAL));
        assertTrue(SourceTraits.parse("x", "DUAL ÁUDIO").isDualAudio());
        assertFalse(subbed.matchesLanguage(PreferredLanguage.DUBBED));

        // "Latino" maps to OTHER with the detail "Espanhol". OTHER matches only ANY.
        SourceTraits spanish = SourceTraits.parse("x", "Latino");
        assertEquals(SourceLanguage.OTHER, spanish.getLanguage());
        assertEquals("Espanhol", spanish.getOtherLanguageDetail());
        assertFalse(spanish.matchesLanguage(PreferredLanguage.ORIGINAL));
        assertTrue(spanish.matchesLanguage(PreferredLanguage.ANY));
    }

    @Test
    public void summaryJoinsQualityLanguageAndServer() {
        // The summary joins quality, language and server with " · ". The server is taken from its
        // own line with the trailing " :" dropped.
        assertEquals("1080p · Dublado · Servidor 2",
                SourceTraits.parse("1080p", "Dublado\nServidor 2 :").formatSummary());
        assertEquals("Legendado", SourceTraits.parse("", "Legendado").formatSummary());
        // Built directly with a null server, so the summary holds only the quality and the
        // other-language detail.
        assertEquals("360p · Espanhol", new SourceTraits(360, SourceLanguage.OTHER, "Espanhol", null,
                false, "", "").formatSummary());
        // The server label drops the surrounding " -" and the text before it.
        assertEquals("Server B", SourceTraits.parse("", "Mirror - Server B -").getServer());
        // No server token gives null, not an empty string.
        assertNull(SourceTraits.parse("1080p", "Dublado").getServer());
        // With nothing parsed, the summary is an empty string.
        assertEquals("", SourceTraits.parse("", "").formatSummary());
    }
}
