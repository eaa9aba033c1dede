// Stand-in for the ML Kit on-device translation API (com.google.mlkit:translate), which no package
// registry reachable here serves. It holds only what ui/SynopsisTranslator calls. No translation
// model exists on this machine, so the translator fails every download and translation; it never
// pretends to translate.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private Translation() {
    }

    public static Translator getClient(final TranslatorOptions options) {
        return new Translator() {
            @Override
            public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                return Tasks.forException(unavailable());
            }

            @Override
            public Task<String> translate(String input) {
                return Tasks.forException(unavailable());
            }

            @Override
            public void close() {
            }

            private Exception unavailable() {
                return new MlKitException("No translation model is available here ("
                        + options.sourceLanguage + " -> " + options.targetLanguage + ")",
                        MlKitException.UNAVAILABLE);
            }
        };
    }
}
