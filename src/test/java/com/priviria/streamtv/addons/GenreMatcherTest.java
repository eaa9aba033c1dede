package com.priviria.streamtv.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Genre names of different add-ons and languages meet on one canonical name. */
public class GenreMatcherTest {

    @Test
    public void canonicalizesAcrossLanguagesAccentsAndPunctuation() {
        assertEquals("sci-fi", GenreMatcher.canonicalize("Ficção Científica!"));
        assertEquals("sci-fi", GenreMatcher.canonicalize("Sci-Fi"));
        assertEquals("action", GenreMatcher.canonicalize("Ação e Aventura"));
        assertEquals("thriller", GenreMatcher.canonicalize("SUSPENSE"));
        assertEquals("western spaghetti", GenreMatcher.canonicalize("Western  Spaghetti"));
        assertEquals("", GenreMatcher.canonicalize(" - "));
        assertEquals(Arrays.asList("horror", "drama"),
                GenreMatcher.canonicalizeAll(Arrays.asList("Terror", "horror", "", "Drama", "TERROR")));
    }

    @Test
    public void matchesAndPicksTheFirstOptionInTheCatalogsOrder() {
        assertTrue(GenreMatcher.matches("Comédia", "comedy"));
        assertFalse(GenreMatcher.matches("Comédia", "Drama"));
        assertFalse(GenreMatcher.matches("", ""));
        assertFalse(GenreMatcher.matches(null, null));
        assertEquals("Comédia", GenreMatcher.findMatchingOption(
                Arrays.asList("Ação", "Comédia", "Drama"), Arrays.asList("drama", "Comedy")));
        assertNull(GenreMatcher.findMatchingOption(Arrays.asList("Ação"), Arrays.asList("Drama")));
        assertNull(GenreMatcher.findMatchingOption(Arrays.asList("Ação"), Collections.singletonList(" ")));
    }
}
