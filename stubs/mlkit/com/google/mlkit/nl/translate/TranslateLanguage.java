// Stand-in for the ML Kit on-device translation API (com.google.mlkit:translate), which no package
// registry reachable here serves. It holds only what ui/SynopsisTranslator calls. No translation
// model exists on this machine, so the translator fails every download and translation; it never
// pretends to translate.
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
