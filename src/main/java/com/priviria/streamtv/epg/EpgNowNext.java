package com.priviria.streamtv.epg;

import java.util.List;
import java.util.Objects;

/** The two programmes the EPG overlay shows: the one currently on air
 *  and the one that follows. Either may be null independently — a channel can
 *  be mid-programme with no announced follow-up, or have only an upcoming item
 *  while between programmes. {@code null} is the whole value when neither is
 *  known: "no EPG for this channel", not an empty object. */
public final class EpgNowNext {

    public final EpgProgram current; /* nullable */
    public final EpgProgram next; /* nullable */

    public EpgNowNext(EpgProgram current, EpgProgram next) {
        this.current = current;
        this.next = next;
    }

    /** Picks the current/next pair for {@code nowMs} from a channel's programme
     *  list. The list must already be sorted by {@code startMs} ascending.
     *
     *  "Current" fires when {@code nowMs} falls inside {@code [startMs, endMs)}.
     *  With a current programme, "next" is the first programme starting at or
     *  after its end; with no current programme (a gap in the guide), "next" is
     *  the first programme whose start is still in the future. A "next" that
     *  starts more than six hours after {@code nowMs} is dropped. Returns
     *  {@code null} when {@code sortedPrograms} is null or empty, or neither a
     *  current nor a next programme could be found — never an empty object. */
    public static EpgNowNext select(List<EpgProgram> sortedPrograms, long nowMs) {
        if (sortedPrograms == null || sortedPrograms.isEmpty()) return null;
        EpgProgram current = null;
        // The scan runs from the start, so if entries overlap, the earliest-starting one that
        // covers nowMs wins. endMs is exclusive, so a programme ending exactly at nowMs is not
        // current.
        for (int i = 0; i < sortedPrograms.size(); i++) {
            EpgProgram p = sortedPrograms.get(i);
            if (p.startMs <= nowMs && nowMs < p.endMs) { current = p; break; }
        }
        EpgProgram next = null;
        if (current != null) {
            /* First programme starting at or after the current one ends — carries
             * "up next" across a non-contiguous gap instead of dropping it. */
            for (int i = 0; i < sortedPrograms.size(); i++) {
                EpgProgram p = sortedPrograms.get(i);
                // The ">=" keeps a programme that starts exactly when the current one ends. The
                // ascending sort guarantees this is the earliest such programme.
                if (p.startMs >= current.endMs) { next = p; break; }
            }
        } else {
            /* Mid-gap: no programme covers nowMs. Surface the earliest future
             * programme as "up next" so the overlay keeps showing something
             * whenever one exists. */
            for (int i = 0; i < sortedPrograms.size(); i++) {
                EpgProgram p = sortedPrograms.get(i);
                // This is strict because a programme starting exactly at nowMs covers nowMs (endMs
                // > startMs) and would already have been chosen as current.
                if (p.startMs > nowMs) { next = p; break; }
            }
        }
        /* Ignore a "next" that is too far in the future. */
        long sixHoursMs = 21600000L;
        // 21,600,000 ms = 6 h × 3,600 s × 1,000. A next programme starting exactly six hours out
        // is kept. This check applies in both branches, so a current programme can be returned
        // with no next.
        if (next != null && next.startMs - nowMs > sixHoursMs) next = null;
        /* Never fabricate a row: with no current and no next, we know nothing. */
        if (current == null && next == null) return null;
        return new EpgNowNext(current, next);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpgNowNext)) return false;
        EpgNowNext that = (EpgNowNext) o;
        // Objects.equals is used because either field may be null.
        return Objects.equals(current, that.current) && Objects.equals(next, that.next);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts the null fields.
        return Objects.hash(current, next);
    }

    @Override
    public String toString() {
        return "EpgNowNext{current=" + current + ", next=" + next + "}";
    }
}
