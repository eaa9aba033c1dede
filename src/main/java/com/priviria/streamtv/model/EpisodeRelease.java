/*
 * Reads the leading yyyy-MM-dd part of a release string to format it as dd/MM/yyyy or to test
 * whether it lies after today. Values that do not parse count as not future and are shown
 * unchanged.
 */
package com.priviria.streamtv.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EpisodeRelease {
    private EpisodeRelease() {
    }

    private static Date parse(String value) {
        if (value == null || value.length() < 10) return null;
        String datePart = value.substring(0, 10);
        SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Strict parsing rejects impossible values such as month 13 instead of rolling them into
        // the next year.
        source.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = source.parse(datePart, position);
        // Requiring index 10 ensures that all ten characters were consumed as a date.
        return position.getIndex() == 10 ? parsed : null;
    }

    public static boolean isFuture(String value) {
        Date release = parse(value);
        if (release == null) return false;
        SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Today is formatted and parsed again to get its midnight, so a release dated today is not
        // future; only later days are.
        return release.after(parse(source.format(new Date())));
    }

    public static String format(String value) {
        Date release = parse(value);
        if (release == null) return value == null ? "" : value;
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(release);
    }
}
