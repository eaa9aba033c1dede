/*
 * Drives a movie's details page with Remote key presses after turning automatic source selection
 * off in PlaybackPrefsStore. The center press then opens a source dialog instead of playing at
 * once. The test waits for the dialog's progress view to go and reads the listed sources from the
 * screen text. It then moves to the second entry and takes the resulting PlaybackRequest from
 * SourceProbeTest.watch. Last, it checks that ChannelStore holds that source's preference key for
 * the title.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.SourceProbeTest;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.PlaybackPrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Watch with automatic source choice off: the chooser lists playable sources, the pick is kept. */
@RunWith(RobolectricTestRunner.class)
public class SourceChooserDialogTest {

    /**
     * One Remote per test; close runs after every test, pass or fail.
     */
    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void chosenSourceStartsThePlayerAndIsSavedAsPreferred() throws Exception {
        StandIns.install("cinemeta", "frostview");
        Activity details = VodDetailsActivityTest.openDetails(remote, "movie", "tt9900001");
        // This must come before the center press below, since that press is what opens the
        // chooser.
        PlaybackPrefsStore.getInstance(details).setAutoSelect(false);

        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Sources load in the background. Waiting until progress_sources is GONE means the list is
        // final before it is read.
        assertTrue(remote.runUntil(() -> remote.dialog() != null
                && remote.dialog().findViewById(R.id.progress_sources).getVisibility() == View.GONE, 10_000));
        String list = remote.screenText();
        // Cuts the screen text at the dialog marker, so only the dialog's contents are searched
        // and not the details page behind it.
        list = list.substring(list.indexOf("dialog:"));
        for (String name : new String[] {"FrostView 1080p Dublado", "FrostView 720p Legendado",
                "FrostView 480p", "FrostView HLS 720p Dublado"}) {
            assertTrue(name + " in\n" + list, list.contains(name));
        }
        // Torrent and external-link entries are left out of the list, while the torrent notice
        // banner stays visible.
        assertTrue(!list.contains("Torrent 1080p") && !list.contains("Link externo"));
        assertEquals(View.VISIBLE, remote.dialog().findViewById(R.id.banner_torrent_notice).getVisibility());

        RecyclerView sources = remote.dialog().findViewById(R.id.recycler_sources);
        // Focus starts on the first row, so one DPAD_DOWN moves to the second, the 720p Legendado
        // entry.
        assertEquals(sources.getChildAt(0), remote.focusedView());
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        Models.PlaybackRequest request = SourceProbeTest.watch(remote);
        assertEquals("FrostView 720p Legendado", request.getSource().getName());
        assertEquals(request.getSource().getPreferenceKey(), new ChannelStore(details)
                .getPreferredSourceId(Models.ContentRef.of("imdb", "movie", "tt9900001")));
    }
}
