/*
 * Checks two helpers that need no Android: SeriesSeasonIndex groups a series' videos into seasons,
 * and SeriesEpisodePicker.firstPlayable picks the video that playback starts with. Every test
 * video belongs to one fixed series and is built by video(). Release dates come from daysFromNow
 * relative to the current clock, so the picker's released-or-not decision is checked against real
 * time.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.model.Models;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Seasons and episodes of a series as the details page groups them, and the episode it starts with. */
public class SeriesSeasonIndexTest {

    private static final Models.ContentRef SERIES = Models.ContentRef.of("imdb", "series", "tt9900102");

    private static Models.VideoRef video(String id, Integer season, Integer episode, String released) {
        return new Models.VideoRef(SERIES, id, season, episode, id, null, released, null);
    }

    private static String daysFromNow(int days) {
        // Adds the given number of days to now and formats the result as yyyy-MM-dd. A day is
        // 86,400,000 ms, and the long literal makes the product a long, so -900 days gives about
        // -7.8e10 ms with no int overflow. Locale.ROOT keeps the digits ASCII whatever the default
        // locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    private static List<String> ids(List<Models.VideoRef> videos) {
        List<String> ids = new ArrayList<>();
        for (Models.VideoRef video : videos) ids.add(video.getVideoId());
        return ids;
    }

    @Test
    public void seasonsAscendWithUnnumberedOnesInSeasonOneAndEpisodesInOrder() {
        // The input mixes a null entry, an unnumbered video x, a season 0 and an episode 0. The
        // expected results show that null is skipped and that season 0 and unnumbered videos fold
        // into season 1. Within season 1, s0e1 comes before the regular episodes and x comes last.
        SeriesSeasonIndex index = new SeriesSeasonIndex(Arrays.asList(
                video("s3e1", 3, 1, null), video("s1e2", 1, 2, null), video("x", null, null, null),
                video("s0e1", 0, 1, null), null, video("s1e1", 1, 1, null), video("s3e0", 3, 0, null)));
        assertEquals(Arrays.asList(1, 3), index.getSeasons());
        assertEquals(Arrays.asList("s0e1", "s1e1", "s1e2", "x"), ids(index.getEpisodes(1)));
        assertEquals(Arrays.asList("s3e0", "s3e1"), ids(index.getEpisodes(3)));
        assertTrue(index.getEpisodes(2).isEmpty());
        // A null list gives an empty index instead of throwing.
        assertTrue(new SeriesSeasonIndex(null).isEmpty());
    }

    @Test
    public void playStartsAtTheFirstReleasedRegularEpisodeElseASpecial() {
        // s1e1 is three days ahead and so unreleased, and the episode-0 entry with an empty id and
        // no date is passed over. The expected s1e2 is therefore the earliest released regular
        // episode. It wins over season 2's newer s2e1 and over the older special s0e1.
        List<Models.VideoRef> videos = Arrays.asList(
                video("s2e1", 2, 1, daysFromNow(-30)), video("s0e1", 0, 1, daysFromNow(-900)),
                video("s1e1", 1, 1, daysFromNow(3)), video("s1e2", 1, 2, daysFromNow(-300)),
                video("", 1, 0, null), video("s1e3", 1, 3, null));
        assertEquals("s1e2", SeriesEpisodePicker.firstPlayable(videos).getVideoId());
        // When no regular episode is released, a special is chosen in episode order. s0e1 wins
        // over s0e2 although it is listed later, and neither has a date.
        assertEquals("s0e1", SeriesEpisodePicker.firstPlayable(Arrays.asList(
                video("s1e1", 1, 1, daysFromNow(3)), video("s0e2", 0, 2, null), video("s0e1", 0, 1, null))).getVideoId());
        // A lone unreleased episode leaves nothing to play, so the result is null.
        assertNull(SeriesEpisodePicker.firstPlayable(Arrays.asList(video("s1e1", 1, 1, daysFromNow(3)))));
    }
}
