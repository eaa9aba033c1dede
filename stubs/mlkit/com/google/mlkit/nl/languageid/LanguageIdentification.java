// Stand-in for ML Kit's language identification API, whose served client needs Google Play
// services, a device program that Robolectric lacks. It holds only what ui/SynopsisTranslator
// calls and hands the work to com.optimaize.languagedetector (its built-in profiles, tuned for
// short text), off the main thread.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ForkJoinPool;

public final class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier() {
            @Override
            public Task<String> identifyLanguage(String text) {
                return Tasks.call(ForkJoinPool.commonPool(), () -> {
                    Optional<LdLocale> found = Detector.INSTANCE.detect(
                            CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
                    return found.isPresent() ? found.get().toString() : "und";
                });
            }

            @Override
            public void close() {
            }
        };
    }

    /** The detector, built once on first use: reading the profiles takes a moment. */
    private static final class Detector {
        static final LanguageDetector INSTANCE;

        static {
            try {
                INSTANCE = LanguageDetectorBuilder.create(NgramExtractors.standard())
                        .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                        .build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
