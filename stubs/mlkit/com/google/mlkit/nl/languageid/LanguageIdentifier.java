// Stand-in for ML Kit's language identification API, whose served client needs Google Play
// services, a device program that Robolectric lacks. It holds only what ui/SynopsisTranslator
// calls; LanguageIdentification hands the work to the language detector the build serves.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

public interface LanguageIdentifier extends Closeable {
    /** The text's language tag, or "und" when it can't be told. */
    Task<String> identifyLanguage(String text);

    @Override
    void close();
}
