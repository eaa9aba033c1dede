// Stand-in for the ML Kit on-device translation API (com.google.mlkit:translate), which no package
// registry reachable here serves. It holds only what ui/SynopsisTranslator calls. Its one model,
// English to Portuguese, is the stand-ins' word table <stubs.dir>/data/english.tsv read the other
// way: the text is rendered word by word, keeping punctuation and any word the table lacks. Other
// pairs, or a missing table, fail as a model that can't be downloaded does.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Translation {
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private Translation() {
    }

    public static Translator getClient(final TranslatorOptions options) {
        return new Translator() {
            private volatile Map<String, String> words;

            @Override
            public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                if (!"en".equals(options.sourceLanguage) || !TranslateLanguage.PORTUGUESE.equals(options.targetLanguage)) {
                    return Tasks.forException(unavailable());
                }
                return Tasks.call(ForkJoinPool.commonPool(), () -> {
                    try {
                        words = portugueseByEnglish();
                    } catch (IOException missing) {
                        throw unavailable();
                    }
                    return null;
                });
            }

            @Override
            public Task<String> translate(String input) {
                if (words == null) {
                    return Tasks.forException(unavailable());
                }
                Matcher word = WORD.matcher(input);
                StringBuilder out = new StringBuilder();
                while (word.find()) {
                    String found = word.group();
                    String rendered = words.getOrDefault(found.toLowerCase(Locale.ROOT), found);
                    if (Character.isUpperCase(found.charAt(0))) {
                        rendered = Character.toUpperCase(rendered.charAt(0)) + rendered.substring(1);
                    }
                    word.appendReplacement(out, Matcher.quoteReplacement(rendered));
                }
                return Tasks.forResult(word.appendTail(out).toString());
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

    /** The table's rows (pt, tab, en; '#' lines are comments, the first other line the header). */
    private static Map<String, String> portugueseByEnglish() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.dir", "stubs"),
                "data", "english.tsv"), StandardCharsets.UTF_8);
        lines.removeIf(line -> line.isBlank() || line.startsWith("#"));
        List<String> header = Arrays.asList(lines.remove(0).split("\t"));
        int pt = header.indexOf("pt");
        int en = header.indexOf("en");
        Map<String, String> words = new HashMap<>();
        for (String line : lines) {
            String[] cells = line.split("\t");
            words.put(cells[en], cells[pt]);
        }
        return words;
    }
}
