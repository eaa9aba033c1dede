/*
 * Checks the voice-search helpers. clean trims spoken text and strips leading command words and
 * edge punctuation. normalize folds case, accents and punctuation for matching. rank filters and
 * orders catalog items against one or more candidate queries and reports the query that matched.
 * The helpers build items that carry only a name and read the ranked names back in order.
 */
package com.priviria.streamtv.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priviria.streamtv.model.Models;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What is kept of the spoken text, and how results are ranked against it. */
public class VoiceSearchQueryTest {

    /**
     * Builds one movie item per name, each with the id "tt" plus its index, so items stay distinct
     * even when names repeat; the other fields are null or empty.
     */
    private static List<Models.CatalogItem> items(String... names) {
        List<Models.CatalogItem> out = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            out.add(new Models.CatalogItem(Models.ContentRef.of("imdb", "movie", "tt" + i), names[i],
                    "movie", null, null, null, null, Collections.emptyList(), null, null, null));
        }
        return out;
    }

    /**
     * Returns the ranked titles in order, so each assertion compares a single list.
     */
    private static List<String> names(VoiceSearchQuery.Ranked ranked) {
        List<String> out = new ArrayList<>();
        for (Models.CatalogItem item : ranked.items) out.add(item.getName());
        return out;
    }

    @Test
    public void cleanDropsLeadingCommandsAndEdgePunctuation() {
        assertEquals("Operação Tempestade", VoiceSearchQuery.clean("  Pesquisa   Operação Tempestade?! "));
        // Commands are cut one after another, whole words only, and never down to nothing.
        assertEquals("o Farol", VoiceSearchQuery.clean("Quero ver buscar o Farol"));
        assertEquals("Vera Cruz", VoiceSearchQuery.clean("Vera Cruz"));
        // A lone command word is kept because cutting it would leave nothing, but the trailing
        // period still goes.
        assertEquals("ver", VoiceSearchQuery.clean("ver."));
        assertEquals("", VoiceSearchQuery.clean(null));
    }

    @Test
    public void normalizeFoldsCaseAccentsAndPunctuation() {
        // The input loses its case, accents, colon, dash and exclamation mark, and the words end
        // up joined by single spaces.
        assertEquals("acao 2 ja", VoiceSearchQuery.normalize(" Ação: 2 — Já! "));
        assertEquals("", VoiceSearchQuery.normalize(null));
    }

    @Test
    public void rankOrdersByHowTheTitleMatchesAndDropsTheRest() {
        VoiceSearchQuery.Ranked ranked = VoiceSearchQuery.rank(Arrays.asList("o farol do fim do mundo"),
                items("Fim do Farol", "O Farol do Fim do Mundo: A Volta", "Mundo e Farol no Fim",
                        "O Farol do Fim do Mundo", "Farol do Mundo", "Noite de Estreia"));

        // The whole query inside the title (shorter first), then every word; 2 of its 3 words
        // or none are dropped.
        assertEquals(Arrays.asList("O Farol do Fim do Mundo", "O Farol do Fim do Mundo: A Volta",
                "Mundo e Farol no Fim"), names(ranked));
        // The matched query is reported in its normalized form.
        assertEquals("o farol do fim do mundo", ranked.matchedQuery);

        // 3 of 4 words are enough, 2 are not.
        ranked = VoiceSearchQuery.rank(Arrays.asList("noite estreia festa premiada"),
                items("Noite de Estreia Premiada", "Noite de Estreia"));
        // "Noite de Estreia Premiada" holds noite, estreia and premiada, so it stays; "Noite de
        // Estreia" holds only noite and estreia.
        assertEquals(Arrays.asList("Noite de Estreia Premiada"), names(ranked));
    }

    @Test
    public void rankBreaksTiesByLengthThenNameAndNamesTheQueryThatMatched() {
        VoiceSearchQuery.Ranked ranked = VoiceSearchQuery.rank(Arrays.asList("sombras", "shadows"),
                items("Sombras B", "Shadows", "sombras a", "Sombras"));
        // Every title holds its query as a whole word. The 7-letter titles come before the
        // 9-letter ones. Equal lengths are ordered by name without regard to case, so "sombras a"
        // comes before "Sombras B".
        assertEquals(Arrays.asList("Shadows", "Sombras", "sombras a", "Sombras B"), names(ranked));
        // The first-ranked title, "Shadows", is matched only by "shadows", and that query is the
        // one named.
        assertEquals("shadows", ranked.matchedQuery);
        // When both queries score the same, the earlier one is named.
        assertEquals("sombras", VoiceSearchQuery.rank(Arrays.asList("sombras", "shadows"),
                items("Sombras e Shadows")).matchedQuery);

        // "Sombras" holds only one of the three words of "sombras na serra", so it is dropped even
        // though that query comes first, and the blank candidate is passed over.
        ranked = VoiceSearchQuery.rank(Arrays.asList("sombras na serra", "  ", "shadows in the mountains"),
                items("Shadows in the Mountains", "Sombras"));
        assertEquals(Arrays.asList("Shadows in the Mountains"), names(ranked));
        assertEquals("shadows in the mountains", ranked.matchedQuery);

        // When no item is left, no query is named.
        assertNull(VoiceSearchQuery.rank(Arrays.asList("sombras"), items("Noite")).matchedQuery);
    }
}
