/*
 * Checks NextEpisodeResolver.findNext against a shuffled episode list whose release dates are set
 * relative to the current day. Next is the following episode number in the same season, or the
 * first episode of the next season. Nothing is returned when that episode is unreleased or absent,
 * when the current episode has no numbers, or when the list is null.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priviria.streamtv.model.Models;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Which episode the player offers next. */
public class NextEpisodeResolverTest {

    private static final Models.ContentRef SERIES = Models.ContentRef.of("imdb", "series", "tt9900101");

    /**
     * Every episode shares one series ref, a fixed title and null extras, so only the id, numbers
     * and release date vary.
     */
    private static Models.VideoRef episode(String id, Integer season, Integer episode, String released) {
        return new Models.VideoRef(SERIES, id, season, episode, "Episódio", null, released, null);
    }

    private static String daysFromNow(int days) {
        // The day count is multiplied by a long, so -420 days does not overflow int. Locale.ROOT
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    /**
     * The list also holds an entry with an empty id and one with a null season, both numbered
     * episode 2. The expected next after 1:1 is the one with id "tt9900101:1:2", so neither of
     * those may be picked.
     */
    private final List<Models.VideoRef> episodes = Arrays.asList(
            episode("tt9900101:2:1", 2, 1, daysFromNow(-14)),
            episode("tt9900101:1:3", 1, 3, daysFromNow(-406)),
            episode("tt9900101:1:1", 1, 1, daysFromNow(-420)),
            episode("", 1, 2, null),
            episode("tt9900101:1:2b", null, 2, null),
            episode("tt9900101:1:2", 1, 2, daysFromNow(-413)),
            episode("tt9900101:2:3", 2, 3, daysFromNow(7)),
            episode("tt9900101:2:2", 2, 2, daysFromNow(-7)));

    @Test
    public void nextIsTheFollowingNumberedEpisodeWhateverTheListOrder() {
        assertEquals("tt9900101:1:2", NextEpisodeResolver.findNext(episodes.get(2), episodes).getVideoId());
        // The last episode of a season leads to the first of the next one.
        assertEquals("tt9900101:2:1", NextEpisodeResolver.findNext(episodes.get(1), episodes).getVideoId());
    }

    @Test
    public void noNextWhenItIsUnreleasedOrMissingOrTheCurrentHasNoNumbers() {
        // From 2:2 the next would be 2:3, released seven days ahead, so none is offered even
        // though it is in the list.
        assertNull("the next one is a week ahead", NextEpisodeResolver.findNext(episodes.get(7), episodes));
        // 2:3 has no 2:4 and no season 3 after it.
        assertNull(NextEpisodeResolver.findNext(episodes.get(6), episodes));
        assertNull(NextEpisodeResolver.findNext(episode("tt9900101", null, null, null), episodes));
        assertNull(NextEpisodeResolver.findNext(episodes.get(2), null));
    }
}
