/*
 * Checks PlaybackPrefsStore, which keeps the maximum quality, the preferred language and the
 * auto-select flag in playback_prefs.json. Every cycle or toggle is read back through a new store,
 * so each step must be written to the file at once. A file that fails to parse, or lacks some
 * keys, leaves those values at their defaults: Q1080, DUBBED and auto-select on.
 */
package com.priviria.streamtv.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.priviria.streamtv.playback.SourceRanker.MaxQuality;
import com.priviria.streamtv.playback.SourceRanker.PreferredLanguage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The cycles of the preference buttons, each step read back from the file by a new store. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPrefsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cyclesComeRoundAndEveryStepSurvivesARestart() {
        PlaybackPrefsStore store = new PlaybackPrefsStore(context);
        // Starting from the default Q1080, four presses go to 720, then AUTO, then 2160, and come
        // back round to 1080.
        for (MaxQuality expected : Arrays.asList(MaxQuality.Q720, MaxQuality.AUTO, MaxQuality.Q2160, MaxQuality.Q1080)) {
            assertEquals(expected, store.cycleMaxQuality());
            // A new store reads the same value back, so each press was saved before it returned.
            assertEquals(expected, new PlaybackPrefsStore(context).getMaxQuality());
        }
        // Starting from DUBBED, three presses go to ORIGINAL, then ANY, and come back to DUBBED.
        for (PreferredLanguage expected : Arrays.asList(PreferredLanguage.ORIGINAL, PreferredLanguage.ANY,
                PreferredLanguage.DUBBED)) {
            assertEquals(expected, store.cyclePreferredLanguage());
            assertEquals(expected, new PlaybackPrefsStore(context).getPreferredLanguage());
        }
        // Auto-select starts on, so one toggle returns false and saves it.
        assertEquals(false, store.toggleAutoSelect());
        assertEquals(false, new PlaybackPrefsStore(context).isAutoSelect());
    }

    @Test
    public void unreadableOrPartialFileKeepsTheDefaults() throws Exception {
        File file = new File(context.getFilesDir(), "playback_prefs.json");
        // Content that cannot be parsed as JSON.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        PlaybackPrefsStore broken = new PlaybackPrefsStore(context);
        assertEquals(MaxQuality.Q1080, broken.getMaxQuality());
        assertEquals(PreferredLanguage.DUBBED, broken.getPreferredLanguage());
        assertTrue(broken.isAutoSelect());

        // Only the language key is present; the missing keys keep their defaults.
        Files.write(file.toPath(), "{\"language\":\"ANY\"}".getBytes(StandardCharsets.UTF_8));
        PlaybackPrefsStore partial = new PlaybackPrefsStore(context);
        assertEquals(MaxQuality.Q1080, partial.getMaxQuality());
        assertEquals(PreferredLanguage.ANY, partial.getPreferredLanguage());
        assertTrue(partial.isAutoSelect());
    }
}
