/*
 * Checks ChannelNames' display helpers. cleanName strips provider tags from a channel name, and
 * categoryLabel and catalogLabel drop a leading prefix. Each falls back to the trimmed input when
 * stripping would leave nothing.
 */
package com.priviria.streamtv.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Channel, category and catalog names as the screens show them. */
public class ChannelNamesTest {

    @Test
    public void cleanNameDropsProviderTagsAnywhereAndTheSuffixOnlyAtTheEnd() {
        // A tag in the middle goes, and the doubled space closes up to one.
        assertEquals("Globo SP", ChannelNames.cleanName("Globo (BC)  SP"));
        assertEquals("SBT", ChannelNames.cleanName("SBT | EmbedTV "));
        // A bar followed by ordinary words stays; a tag after a bar goes only at the end of the
        // name.
        assertEquals("BestCine | Filmes", ChannelNames.cleanName("BestCine | Filmes"));
        assertEquals("Canal Notícias 24", ChannelNames.cleanName("Canal Notícias 24 (bestcine) | BestCine"));
        // A name that is only a tag is kept as given.
        assertEquals("(BC)", ChannelNames.cleanName(" (BC) "));
        assertEquals("", ChannelNames.cleanName(null));
    }

    @Test
    public void categoryAndCatalogLabelsLoseTheirPrefixUnlessNothingIsLeft() {
        assertEquals("Esportes", ChannelNames.categoryLabel("Canais | Esportes"));
        // When nothing follows the prefix, the trimmed input is returned.
        assertEquals("Canais |", ChannelNames.categoryLabel(" Canais | "));
        // The prefix is removed only at the start.
        assertEquals("Filmes | Canais", ChannelNames.categoryLabel("Filmes | Canais"));
        assertEquals("Filmes", ChannelNames.catalogLabel("Cinema · Filmes", "Cinema"));
        assertEquals("Novidades", ChannelNames.catalogLabel("BestCine TV (local) - Novidades", "BestCine TV (local)"));
        // Only one separator goes, and the add-on name is matched literally.
        assertEquals("- Séries", ChannelNames.catalogLabel("C++ TV: - Séries", "C++ TV"));
        // A catalog named exactly like its add-on keeps the name, and a null add-on name only
        // trims.
        assertEquals("Cinema", ChannelNames.catalogLabel("Cinema", "Cinema"));
        assertEquals("Populares", ChannelNames.catalogLabel(" Populares ", null));
    }
}
