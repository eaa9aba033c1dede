// Stand-in for the ML Kit on-device translation API (com.google.mlkit:translate), which no package
// registry reachable here serves. It holds only what ui/SynopsisTranslator calls; Translation
// holds its one model, English to Portuguese, read from the stand-ins' word table.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

import java.io.Closeable;

public interface Translator extends Closeable {
    Task<Void> downloadModelIfNeeded(DownloadConditions conditions);

    Task<String> translate(String input);

    @Override
    void close();
}
