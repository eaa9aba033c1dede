/*
 * Checks EpisodeRelease: isFuture is true only for a date strictly after today, and format
 * rewrites a valid ISO date as day/month/year while passing other text through unchanged.
 */
package com.priviria.streamtv.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Release dates of episodes: what is still to come, and how dates are shown. */
public class EpisodeReleaseTest {

    /**
     * Formats today plus the given number of days as yyyy-MM-dd in the default time zone;
     * 86,400,000 ms is one day.
     */
    private static String day(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + fromToday * 86_400_000L));
    }

    @Test
    public void onlyALaterDayIsInTheFuture() {
        assertTrue(EpisodeRelease.isFuture(day(1) + "T00:00:00.000Z"));
        // A time late today still counts as today, so only the date part is compared.
        assertFalse("released today", EpisodeRelease.isFuture(day(0) + "T23:59:00.000Z"));
        assertFalse(EpisodeRelease.isFuture(day(-7)));
        // February 30 is rejected, so parsing does not roll over into March.
        assertFalse("impossible dates are not dates", EpisodeRelease.isFuture("2999-02-30"));
        assertFalse(EpisodeRelease.isFuture("em breve"));
        assertFalse(EpisodeRelease.isFuture(null));
    }

    @Test
    public void datesShowDayFirstAndOtherTextAsItIs() {
        assertEquals("05/03/2024", EpisodeRelease.format("2024-03-05T00:00:00.000Z"));
        assertEquals("em breve", EpisodeRelease.format("em breve"));
        // Month 13 is not a date and comes back unchanged.
        assertEquals("2024-13-01", EpisodeRelease.format("2024-13-01"));
        assertEquals("", EpisodeRelease.format(null));
    }
}
