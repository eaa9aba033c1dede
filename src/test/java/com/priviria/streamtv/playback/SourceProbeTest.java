package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.ui.VodDetailsActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Watch with automatic source choice on (the default): the ranked source goes to the player. */
@RunWith(RobolectricTestRunner.class)
public class SourceProbeTest {

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    /** Presses Watch on the details page and returns the request the player was started with. */
    public static Models.PlaybackRequest watch(Remote remote) {
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("player started", remote.runUntil(() -> remote.top() instanceof PlayerActivity, 10_000));
        return Models.PlaybackRequest.fromJson(remote.top().getIntent().getStringExtra("playback_request"));
    }

    @Test
    public void autoChoiceStartsThePlayerWithTheRankedSource() throws Exception {
        StandIns.install("cinemeta", "frostview");
        VodDetailsActivityTest.openDetails(remote, "movie", "tt9900001");
        Models.PlaybackRequest request = watch(remote);
        assertEquals("FrostView 1080p Dublado", request.getSource().getName());
        assertEquals("tt9900001", request.getContentRef().getId());
        assertEquals(Models.PlaybackMode.VOD, request.getMode());
    }
}
