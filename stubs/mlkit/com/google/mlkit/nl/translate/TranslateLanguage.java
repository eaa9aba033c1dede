// Stand-in for the ML Kit on-device translation API (com.google.mlkit:translate), which no package
// registry reachable here serves. It holds only what ui/SynopsisTranslator calls; Translation
// holds its one model, English to Portuguese, read from the stand-ins' word table.
package com.google.mlkit.nl.translate;

import java.util.Locale;

public final class TranslateLanguage {
    public static final String PORTUGUESE = "pt";

    private TranslateLanguage() {
    }

    /** The tag's language code ("en-US" gives "en"), or null for an undetermined tag. */
    public static String fromLanguageTag(String languageTag) {
        String code = Locale.forLanguageTag(languageTag).getLanguage();
        return code.isEmpty() ? null : code;
    }
}
