/*
 * Checks how EpisodeCardText.title turns a raw episode title and number into the card's title
 * line.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title line of an episode card. */
public class EpisodeCardTextTest {

    @Test
    public void placeholderTitlesBecomeANumberedEpisodeAndRealTitlesKeepTheirName() {
        // The number argument wins over any number in a placeholder, so " episódio 12 " with 3
        // gives "Episódio 3". Null and a bare "EPISODE" also count as placeholders.
        assertEquals("3. Episódio 3", EpisodeCardText.title("Ep. 3", 3));
        assertEquals("3. Episódio 3", EpisodeCardText.title("  episódio 12 ", 3));
        assertEquals("4. Episódio 4", EpisodeCardText.title("EPISODE", 4));
        assertEquals("1. Episódio 1", EpisodeCardText.title(null, 1));
        assertEquals("3. Retorno", EpisodeCardText.title(" Retorno ", 3));
        assertEquals("2. Episódio final", EpisodeCardText.title("Episódio final", 2));
    }
}
