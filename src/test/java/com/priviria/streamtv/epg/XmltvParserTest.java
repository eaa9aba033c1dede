/*
 * Tests XmltvParser's time parsing and its parse into a map from normalized display name to
 * programme list. parse takes a stream and a start and end in milliseconds, and keeps only
 * programmes that overlap that window. It sorts each channel's list by start, and at a malformed
 * document it stops but keeps what it had already read.
 */
package com.priviria.streamtv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/** Reading XMLTV: its times, the window kept, and which programmes belong to known channels. */
public class XmltvParserTest {

    @Test
    public void timesAreWallClockMinusTheirOffset() {
        long utc = Instant.parse("2024-01-15T10:30:00Z").toEpochMilli();
        // 12:30 at +0200 is 10:30 UTC, because the offset is subtracted from the wall clock.
        assertEquals(utc, XmltvParser.parseXmltvTime("20240115123000 +0200"));
        assertEquals(utc, XmltvParser.parseXmltvTime("20240115073000 -0300"));
        // The offset may follow with no space and with a colon; 16:00 minus 5:30 is 10:30.
        assertEquals(utc, XmltvParser.parseXmltvTime("20240115160000+05:30"));
        assertEquals(utc, XmltvParser.parseXmltvTime("20240115103000 Z"));
        // Without an offset the time is UTC; seconds may be left out.
        assertEquals(utc, XmltvParser.parseXmltvTime("202401151030"));
        // Surrounding spaces are trimmed and seconds are kept, so :59 adds 59000 ms.
        assertEquals(utc + 59_000, XmltvParser.parseXmltvTime(" 20240115103059 "));
        // Rejected inputs are month 13, minute 60, a value with only hours, plain text and null;
        // each must throw IllegalArgumentException.
        for (String bad : new String[] {"20241315103000 +0000", "20240115106000", "2024011510", "today", null}) {
            try {
                XmltvParser.parseXmltvTime(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void keepsProgrammesOverlappingTheWindowSortedUnderEveryDisplayName() throws Exception {
        String xml = "<tv><channel id=\"n24\"><display-name>Canal Notícias 24</display-name>"
                + "<display-name>CN24 HD</display-name></channel>"
                + programme("n24", "0900", "1000", "Tarde")
                + programme("n24", "0600", "0700", "Manhã")
                + programme("n24", "0500", "0600", "Antes da janela")
                + programme("n24", "0530", "0630", "Começa antes")
                + programme("n24", "1200", "1300", "Depois da janela")
                + programme("n24", "0800", "0800", "Sem duração")
                + "<programme channel=\"n24\" start=\"20240115070000 +0000\" stop=\"20240115080000 +0000\">"
                + "<title>Primeiro</title><title>Segundo</title></programme></tv>";
        // The window is 06:00 to 12:00 UTC. 05:00–06:00 ends at the window start and is left out,
        // while 05:30–06:30 overlaps and is kept. 12:00–13:00 starts at the window end and is left
        // out, and the zero-length 08:00 entry is dropped.
        Map<String, List<EpgProgram>> guide = parse(xml, "0600", "1200");
        List<EpgProgram> n24 = guide.get("canal noticias 24");
        assertEquals(4, n24.size());
        // The list is sorted by start although the input was out of order.
        assertEquals("Começa antes", n24.get(0).title);
        assertEquals("Manhã", n24.get(1).title);
        // When a programme has two titles, the first one is used.
        assertEquals("Primeiro", n24.get(2).title);
        assertEquals("Tarde", n24.get(3).title);
        // Every display name maps to the same list instance, so one channel gives two keys; the
        // second name loses its quality word.
        assertSame(n24, guide.get("cn24"));
        assertEquals(2, guide.size());
    }

    @Test
    public void programmesOfUndeclaredChannelsAreDroppedAndABrokenFileKeepsWhatCameBefore() throws Exception {
        String xml = "<tv>" + programme("late", "0700", "0800", "Antes do canal")
                + "<channel id=\"late\"><display-name>Canal Tardio</display-name></channel>"
                + "<channel id=\"nameless\"><display-name> </display-name></channel>"
                + programme("nameless", "0700", "0800", "Sem nome")
                + programme("ghost", "0700", "0800", "Canal desconhecido")
                + programme("late", "0800", "0900", "Depois do canal")
                + programme("late", "0900", "1000", "") + "<programme channel=\"late\" start=\"x\" stop=\"y\"><title>Hora ruim</title></programme>"
                + programme("late", "1000", "1100", "Antes do erro") + "<programme channel=\"late\" <broken";
        // A programme seen before its channel is declared is dropped. A channel whose only name is
        // blank gets no key, and an unknown channel id is ignored. Entries with an empty title or
        // unparseable times are skipped without stopping the parse.
        Map<String, List<EpgProgram>> guide = parse(xml, "0000", "2359");
        assertEquals(1, guide.size());
        List<EpgProgram> late = guide.get("canal tardio");
        // The unterminated element at the end stops parsing, yet the two good entries read before
        // it survive.
        assertEquals(2, late.size());
        assertEquals("Depois do canal", late.get(0).title);
        assertEquals("Antes do erro", late.get(1).title);
        assertFalse(guide.containsKey(""));
        // A null stream gives an empty map, not an exception.
        assertTrue(XmltvParser.parse(null, 0, 1).isEmpty());
    }

    /**
     * Builds a programme on the fixed test day, with times given as HHmm, zero seconds and a UTC
     * offset.
     */
    private static String programme(String channel, String start, String stop, String title) {
        return "<programme channel=\"" + channel + "\" start=\"20240115" + start + "00 +0000\" stop=\"20240115"
                + stop + "00 +0000\"><title lang=\"pt\">" + title + "</title></programme>";
    }

    /**
     * The window bounds go through parseXmltvTime with no offset, so they are UTC as well.
     */
    private static Map<String, List<EpgProgram>> parse(String xml, String from, String to) throws Exception {
        return XmltvParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                XmltvParser.parseXmltvTime("20240115" + from + "00"), XmltvParser.parseXmltvTime("20240115" + to + "00"));
    }
}
