/*
 * Starts VoiceSearchActivity by intent and follows it through Remote. With a key in the groq_key
 * extra, it records, transcribes, searches the installed add-ons and lists results, and center on
 * a result opens VodDetailsActivity. With no key or no RECORD_AUDIO it shows a message instead,
 * and a query extra skips recording. The mic_probe extra runs a microphone probe, whose output is
 * read from the VoiceRec and VoiceSearch log tags through Robolectric's ShadowLog.
 */
package com.priviria.streamtv.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.ui.VodDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Voice search (job 24) and the microphone probe (job 25), started by intent as on a device. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchActivityTest {

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    private static Intent voiceSearch() {
        return new Intent(RuntimeEnvironment.getApplication(), VoiceSearchActivity.class);
    }

    /**
     * Results count as shown once the grid is visible and has at least one laid-out child.
     */
    private boolean resultsShown() {
        RecyclerView grid = remote.top().findViewById(R.id.recycler_voice_results);
        return grid.isShown() && grid.getChildCount() > 0;
    }

    @Test
    public void spokenTitleIsTranscribedSearchedInTheAddonsAndOpensItsDetails() throws Exception {
        StandIns.install("cinemeta", "topstreaming");
        remote.start(voiceSearch().putExtra("groq_key", "stand-in-key"));

        // Recording, transcription and search all run before results appear, hence the 20 s limit.
        assertTrue(remote.runUntil(this::resultsShown, 20000));
        String screen = remote.screenText();
        // The heard phrase is shown in curly quotes, followed by the result count and the matching
        // title.
        assertTrue(screen, screen.contains("“operação tempestade”"));
        assertTrue(screen, screen.contains("1 resultado"));
        assertTrue(screen, screen.contains("Operação Tempestade"));

        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Center on the first result opens its details, and the content reference JSON in the
        // intent names tt9900008.
        assertEquals(VodDetailsActivity.class, remote.top().getClass());
        assertTrue(remote.top().getIntent().getStringExtra("extra_content_ref_json").contains("tt9900008"));
    }

    @Test
    public void withoutKeyOrMicrophoneItSaysSoAndRecordsNothing() {
        remote.start(voiceSearch());
        remote.run(1500);
        assertTrue(remote.screenText().contains("Busca por voz indisponível"));
        // Closing the Remote here lets the same test start the activity again, this time with the
        // permission denied.
        remote.close();

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        remote.start(voiceSearch().putExtra("groq_key", "stand-in-key"));
        remote.run(1500);
        String screen = remote.screenText();
        assertTrue(screen, screen.contains("Microfone não permitido"));
        // With a key but no RECORD_AUDIO, the permission message shows and the listening label
        // never appears.
        assertFalse(screen, screen.contains("Ouvindo"));
    }

    @Test
    public void queryExtraSkipsRecording() throws Exception {
        StandIns.install("cinemeta");
        // Without the microphone the query is still searched, as it needs no recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The screen later shows sombras na serra, so the leading buscar is removed from the query
        // before the search.
        remote.start(voiceSearch().putExtra("groq_key", "stand-in-key")
                .putExtra("query", "buscar sombras na serra"));

        assertTrue(remote.runUntil(this::resultsShown, 15000));
        String screen = remote.screenText();
        assertTrue(screen, screen.contains("“sombras na serra”"));
        assertTrue(screen, screen.contains("Sombras na Serra"));
        assertFalse(screen, screen.contains("Microfone não permitido"));
    }

    @Test
    public void micProbeLogsWhatEachSourceGives() {
        remote.start(voiceSearch().putExtra("mic_probe", true));
        // The probe goes through several sources and rates before logging its end marker, so up to
        // 40 s is allowed.
        assertTrue(remote.runUntil(() -> logs().contains("probe concluido"), 40000));

        // VOICE_RECOGNITION (6), VOICE_COMMUNICATION (7) and MIC (1), each at 16 and 48 kHz: what
        // was read per second and the peak of the microphone's tone.
        Pattern line = Pattern.compile("probe src=(\\d+) rate=(\\d+) real=\\d+ -> (\\d+) amostras/s.*pico=(\\d+)");
        // Collected as source@rate in log order, so the check below covers the probe's order as
        // well as which pairs it tried.
        List<String> seen = new ArrayList<>();
        for (String text : logs()) {
            Matcher m = line.matcher(text);
            if (!m.find()) continue;
            seen.add(m.group(1) + "@" + m.group(2));
            int rate = Integer.parseInt(m.group(2));
            // The samples read per second must be within 10% of the requested rate, for example
            // 43,200 to 52,800 at 48 kHz.
            assertEquals(text, rate, Integer.parseInt(m.group(3)), rate * 0.1);
            // The peak must be within 100 of 8000.
            assertEquals(text, 8000, Integer.parseInt(m.group(4)), 100);
        }
        assertEquals(List.of("6@16000", "6@48000", "7@16000", "7@48000", "1@16000", "1@48000"), seen);
        // 64000 bytes over 2.0 s is 32000 bytes per second, which fits 16 kHz, 16-bit mono.
        assertTrue(logs().stream().anyMatch(text -> text.startsWith("buf 64000 bytes (2.0 s) -> ")));
    }

    private static List<String> logs() {
        List<String> out = new ArrayList<>();
        // Messages from both tags go into one list, VoiceRec first, so a line from either tag
        // satisfies the checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoiceRec")) out.add(item.msg);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoiceSearch")) out.add(item.msg);
        return out;
    }
}
