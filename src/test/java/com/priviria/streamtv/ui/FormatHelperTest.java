/*
 * Pins FormatHelper's clock strings and remaining-time strings: durations as mm:ss below an hour
 * and h:mm:ss from one hour, and remaining time as whole minutes in a long form and a short form.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Times and remaining times as the player bar and the continue-watching cards show them. */
public class FormatHelperTest {

    @Test
    public void durationsShowHoursOnlyFromOneHour() {
        // Negative and sub-second values both give 00:00, and 3_725_000 ms is 1 h 2 min 5 s. With
        // a total of 0, formatProgress drops the " / total" part.
        assertEquals("00:00", FormatHelper.formatDuration(-1));
        assertEquals("00:00", FormatHelper.formatDuration(999));
        assertEquals("01:05", FormatHelper.formatDuration(65_000));
        assertEquals("1:02:05", FormatHelper.formatDuration(3_725_000));
        assertEquals("00:20 / 01:05", FormatHelper.formatProgress(20_000, 65_000));
        assertEquals("00:20", FormatHelper.formatProgress(20_000, 0));
    }

    @Test
    public void remainingTimeRoundsToMinutes() {
        // No time left, or a zero duration, gives an empty string rather than "0 min".
        assertEquals("", FormatHelper.formatRemaining(65_000, 65_000));
        assertEquals("", FormatHelper.formatRemaining(0, 0));
        // A partial minute is never dropped: 80 s gives 1 min. Whole hours show no minutes, and
        // the verb and unit switch between singular and plural.
        assertEquals("Resta 1 min", FormatHelper.formatRemaining(0, 80_000));
        assertEquals("Restam 45 min", FormatHelper.formatRemaining(0, 45 * 60_000));
        assertEquals("Resta 1 hora", FormatHelper.formatRemaining(0, 60 * 60_000));
        assertEquals("Restam 2 horas", FormatHelper.formatRemaining(0, 120 * 60_000));
        assertEquals("Restam 1h 30m", FormatHelper.formatRemaining(10 * 60_000, 100 * 60_000));

        // Here 20 s also shows as 1 min, and 5_430_000 ms (90.5 min) shows as 1h 31m.
        assertEquals("1 min", FormatHelper.formatRemainingShort(0, 20_000));
        assertEquals("1h 31m", FormatHelper.formatRemainingShort(0, 5_430_000));
        assertEquals("2h", FormatHelper.formatRemainingShort(0, 120 * 60_000));
        assertEquals("", FormatHelper.formatRemainingShort(5, 5));
    }
}
