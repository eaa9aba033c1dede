/*
 * Checks EpgNowNext.select, which takes a channel's programmes sorted by start and a time in
 * milliseconds. It returns the programme airing then plus the one that follows, or null when
 * neither is known. The fixture day has a 30-minute gap after the news and a long gap before the
 * late show, so each test can hit an end boundary or the six-hour limit for next exactly.
 */
package com.priviria.streamtv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Which programme is on now and which comes next, for a time and a channel's sorted list. */
public class EpgNowNextTest {

    /**
     * One minute in milliseconds; all programme times are minute counts from zero.
     */
    private static final long MIN = 60_000L;
    private final EpgProgram news = new EpgProgram("Jornal", 0, 60 * MIN);
    private final EpgProgram film = new EpgProgram("Filme", 90 * MIN, 180 * MIN);
    private final EpgProgram late = new EpgProgram("Madrugada", 600 * MIN, 660 * MIN);
    private final List<EpgProgram> day = Arrays.asList(news, film, late);

    @Test
    public void currentCoversStartButNotEndAndNextIsTheFirstAfterItsEndAcrossAGap() {
        EpgNowNext atStart = EpgNowNext.select(day, 0);
        assertSame(news, atStart.current);
        assertSame(film, atStart.next);
        // End times are exclusive: at 60 minutes the news has ended and the film has not begun, so
        // only next is set.
        EpgNowNext atEnd = EpgNowNext.select(day, 60 * MIN);
        assertNull(atEnd.current);
        assertSame(film, atEnd.next);
        // Overlapping entries: the earliest start that covers now wins.
        EpgProgram overlap = new EpgProgram("Reprise", 30 * MIN, 120 * MIN);
        EpgNowNext overlapping = EpgNowNext.select(Arrays.asList(news, overlap, film), 45 * MIN);
        assertSame(news, overlapping.current);
        assertSame(film, overlapping.next);
    }

    @Test
    public void aNextMoreThanSixHoursAwayIsDropped() {
        // At 120 minutes the film ends at 180 and the late show starts at 600, 480 minutes away,
        // which is beyond the six-hour cap.
        EpgNowNext duringFilm = EpgNowNext.select(day, 120 * MIN);
        assertSame(film, duringFilm.current);
        assertNull(duringFilm.next);
        // Exactly six hours ahead is kept.
        EpgNowNext inGap = EpgNowNext.select(day, 240 * MIN);
        assertNull(inGap.current);
        assertSame(late, inGap.next);
        // At 239 minutes the late show is 361 minutes away and nothing is on, so select gives null
        // instead of an empty pair.
        assertNull(EpgNowNext.select(day, 239 * MIN));
    }

    @Test
    public void nothingKnownGivesNull() {
        assertNull(EpgNowNext.select(null, 0));
        assertNull(EpgNowNext.select(Collections.emptyList(), 0));
        assertNull(EpgNowNext.select(day, 700 * MIN));
        // During the last programme there is nothing later. The result is compared with equals
        // against a new instance, so EpgNowNext needs value equality.
        assertEquals(new EpgNowNext(late, null), EpgNowNext.select(day, 630 * MIN));
    }
}
