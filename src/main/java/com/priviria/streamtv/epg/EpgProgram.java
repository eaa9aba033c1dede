package com.priviria.streamtv.epg;

import java.util.Objects;

/** One programme on a channel's schedule. Value type; the title is trimmed
 *  and must not be empty, and the end must lie after the start.
 *
 *  All timestamps are epoch millis. */
public final class EpgProgram {

    public final String title;
    public final long startMs;
    public final long endMs;

    public EpgProgram(String title, long startMs, long endMs) {
        // The trimmed text is checked, so whitespace-only titles are rejected too.
        if (title == null || title.trim().isEmpty()) {
            throw new IllegalArgumentException("title must not be null or empty");
        }
        // Zero-length programmes are rejected as well. EpgNowNext.select relies on every programme
        // covering its own startMs.
        if (endMs <= startMs) {
            throw new IllegalArgumentException(
                "endMs must be > startMs (start=" + startMs + ", end=" + endMs + ")");
        }
        // The title is stored trimmed, so equals and hashCode treat " News " and "News" as the
        // same.
        this.title = title.trim();
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpgProgram)) return false;
        EpgProgram that = (EpgProgram) o;
        return startMs == that.startMs
            && endMs == that.endMs
            && title.equals(that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, startMs, endMs);
    }

    @Override
    public String toString() {
        return "EpgProgram{title='" + title + "', startMs=" + startMs + ", endMs=" + endMs + "}";
    }
}
