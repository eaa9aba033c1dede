/*
 * Uses the Remote to move focus on Home to the three playback preference buttons and presses each
 * one. After each press it reads both the button text and playback_prefs.json in the files dir. It
 * then installs two add-ons, opens a movie's details and lets SourceProbeTest.watch make the
 * automatic source choice, showing that the saved preferences decide it. Each press steps a
 * preference one value on from the one set when the test starts.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.SourceProbeTest;
import com.priviria.streamtv.start.Remote;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The playback preferences on the add-ons tab: cycled with the remote, saved, and followed. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPrefsViewTest {

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void cycledPreferencesAreSavedAndSteerTheAutoChoice() throws Exception {
        Activity home = remote.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Home gets 1 s before the keys. RIGHT then two DOWNs must land on the max-quality button,
        // which is asserted before it is pressed.
        remote.run(1000);
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        TextView quality = home.findViewById(R.id.btn_pref_max_quality);
        TextView language = home.findViewById(R.id.btn_pref_language);
        TextView auto = home.findViewById(R.id.btn_pref_auto_select);
        assertEquals(quality, remote.focusedView());

        // One press each steps quality to 720p, language to original/subtitled, and auto-select
        // off.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Qualidade máxima\n720p", quality.getText().toString());
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Idioma preferido\nOriginal / Legendado", language.getText().toString());
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Escolha automática de fonte\nDesativada", auto.getText().toString());
        // The file already holds false before the next press, so each change is written at once.
        assertFalse(saved().getBoolean("autoSelect"));
        // A second press turns auto-select back on, so the automatic choice below actually runs.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Escolha automática de fonte\nAtivada", auto.getText().toString());

        JSONObject saved = saved();
        assertEquals("Q720", saved.getString("maxQuality"));
        assertEquals("ORIGINAL", saved.getString("language"));
        assertTrue(saved.getBoolean("autoSelect"));

        // Original audio preferred: the subtitled source wins over the dubbed 1080p one.
        StandIns.install("cinemeta", "frostview");
        VodDetailsActivityTest.openDetails(remote, "movie", "tt9900001");
        Models.PlaybackRequest request = SourceProbeTest.watch(remote);
        assertEquals("FrostView 720p Legendado", request.getSource().getName());
    }

    /**
     * Reads the whole file as UTF-8 JSON on each call, so it always reflects the latest write.
     */
    private static JSONObject saved() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "playback_prefs.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
