/*
 * Checks LiveChannelClassifier's two jobs. canonicalKey reduces a name to the lower-case
 * unaccented key shared by a channel's variants. classify picks a LiveChannelGroup from the name,
 * the categories and optionally a resolution, or returns null when nothing decides. The order of
 * the term checks matters because general words appear inside more specific names.
 */
package com.priviria.streamtv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The key that groups a channel's variants, and the group a channel is listed under. */
public class LiveChannelClassifierTest {

    private static final List<String> NONE = Collections.emptyList();

    @Test
    public void canonicalKeyDropsTagsAccentsQualityAndPunctuation() {
        // A provider tag after a bar is removed, as is a parenthesised tag in the next case.
        assertEquals("canal noticias 24", LiveChannelClassifier.canonicalKey("Canal Notícias 24 | EmbedTV"));
        assertEquals("esporte total", LiveChannelClassifier.canonicalKey("Esporte Total HD (BC)"));
        assertEquals("espn 2", LiveChannelClassifier.canonicalKey("ESPN 2 FHD"));
        // A quality token glued on by punctuation is not a separate word and stays.
        assertEquals("sportv hd", LiveChannelClassifier.canonicalKey("SporTV.HD"));
        // HDTV is not a removed quality token, so a name made only of it keeps it.
        assertEquals("hdtv", LiveChannelClassifier.canonicalKey("HDTV"));
    }

    @Test
    public void specificTermsAreTestedBeforeTheGeneralOnes() {
        // A news term wins over the network name that alone places a channel among the open
        // channels.
        assertEquals(LiveChannelGroup.NEWS, LiveChannelClassifier.classify("Globo News", NONE, 0));
        assertEquals(LiveChannelGroup.OPEN, LiveChannelClassifier.classify("Globo SP", NONE, 0));
        // The same network prefix goes to sports or to movies and series, depending on the word
        // that follows it.
        assertEquals(LiveChannelGroup.SPORTS, LiveChannelClassifier.classify("TNT Sports", NONE, 0));
        assertEquals(LiveChannelGroup.MOVIES_SERIES, LiveChannelClassifier.classify("TNT Séries", NONE, 0));
        // Football is tested before general sports, so a sports channel with the football word
        // lands in FOOTBALL.
        assertEquals(LiveChannelGroup.FOOTBALL, LiveChannelClassifier.classify("SporTV Futebol", NONE, 0));
        assertEquals(LiveChannelGroup.KIDS, LiveChannelClassifier.classify("Discovery Kids", NONE, 0));
        // "id" (Investigation Discovery) is a whole word, not the middle of "kids".
        assertEquals(LiveChannelGroup.KIDS, LiveChannelClassifier.classify("TV Kids", NONE, 0));
        assertEquals(LiveChannelGroup.CULTURE_VARIETY, LiveChannelClassifier.classify("Discovery Channel", NONE, 0));
        assertEquals(LiveChannelGroup.CULTURE_VARIETY, LiveChannelClassifier.classify("Música Brasil", NONE, 0));
    }

    @Test
    public void fourKComesFromTheNameOrAResolutionOf2160AndCategoriesCanDecide() {
        assertEquals(LiveChannelGroup.FOUR_K, LiveChannelClassifier.classify("Telecine 4K", NONE, 0));
        // A 3840 by 2160 resolution puts a news channel into FOUR_K, while 1920 by 1080 leaves it
        // in NEWS.
        assertEquals(LiveChannelGroup.FOUR_K, LiveChannelClassifier.classify("Canal Notícias 24", NONE, 3840, 2160));
        assertEquals(LiveChannelGroup.NEWS, LiveChannelClassifier.classify("Canal Notícias 24", NONE, 1920, 1080));
        // When the name gives no hint, a category naming kids decides, even with a prefix before a
        // bar.
        assertEquals(LiveChannelGroup.KIDS,
                LiveChannelClassifier.classify("Mundo X", Arrays.asList("Canais | Infantil"), 0));
        // Nothing in the name or the categories gives null, and so do a null name and null
        // categories.
        assertNull(LiveChannelClassifier.classify("Mundo X", Arrays.asList("Outros"), 0));
        assertNull(LiveChannelClassifier.classify(null, null, 0));
    }
}
