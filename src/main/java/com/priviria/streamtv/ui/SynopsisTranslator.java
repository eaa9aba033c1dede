/*
 * Shows a synopsis in a TextView at once. When ML Kit identifies it as a supported language other
 * than Portuguese, it downloads the translation model if needed, translates the text to Portuguese
 * and swaps the result in. The view's tag records which source text the view currently holds, so a
 * late translation is applied only if the view was not rebound in the meantime. Translations are
 * kept in a process-wide map keyed by the original text.
 */
package com.priviria.streamtv.ui;

import android.widget.TextView;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SynopsisTranslator {
    /**
     * Maps each original synopsis to its Portuguese translation. It is concurrent because success
     * listeners write to it while show reads it.
     */
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    private SynopsisTranslator() {
    }

    public static void show(TextView view, String text) {
        String source = text == null ? "" : text;
        view.setTag(source);
        // A cached translation appears immediately; otherwise the original text stays until
        // translation finishes.
        view.setText(cache.getOrDefault(source, source));
        // Empty text and already translated text need no ML Kit work. Portuguese text is never
        // cached, so it is identified again on every call.
        if (source.isEmpty() || cache.containsKey(source)) return;
        LanguageIdentifier identifier = LanguageIdentification.getClient();
        identifier.identifyLanguage(source)
                .addOnSuccessListener(tag -> {
                    String code = TranslateLanguage.fromLanguageTag(tag);
                    // Null means the identified tag has no translation model, so the original text
                    // stays.
                    if (code == null || TranslateLanguage.PORTUGUESE.equals(code)) return;
                    Translator translator = Translation.getClient(new TranslatorOptions.Builder()
                            .setSourceLanguage(code)
                            .setTargetLanguage(TranslateLanguage.PORTUGUESE)
                            .build());
                    translator.downloadModelIfNeeded(new DownloadConditions.Builder().build())
                            .addOnSuccessListener(unused -> translator.translate(source)
                                    .addOnSuccessListener(translated -> {
                                        cache.put(source, translated);
                                        // If the view was rebound to another text, only the cache
                                        // is updated.
                                        if (source.equals(view.getTag())) view.setText(translated);
                                    })
                                    .addOnCompleteListener(done -> translator.close()))
                            .addOnFailureListener(error -> translator.close());
                })
                .addOnCompleteListener(done -> identifier.close());
    }
}
