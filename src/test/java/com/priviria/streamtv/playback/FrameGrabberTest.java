/*
 * Starts PlayerActivity in frame-probe mode through Remote, waits for the probe's final log line,
 * and checks the PNG files it wrote to the external cache directory. A second test opens a
 * FrameGrabber directly against OddMediaServer, whose range answers give no total length. The
 * first test depends on the exact log messages under the "FrameProbe" and "HttpMediaDS" tags and
 * on the probe_<seconds>s.png file names.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.start.Remote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** Job 29: the frame probe of PlayerActivity (extra probe_url) grabs frames over HTTP ranges and saves PNGs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameGrabberTest {

    /**
     * One Remote per test instance, closed after each test so no started activity outlives it.
     */
    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void probeSavesFramesAndPastTheEndGetsTheLastKeyFrame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The "probe_url" extra is the only input the probe gets. The wait ends when "fim" is
        // logged under "FrameProbe", with a limit of 30 s.
        remote.start(new Intent(context, PlayerActivity.class)
                .putExtra("probe_url", Device.addonServer().baseUrl() + "/media/sample.mp4"));
        assertTrue(remote.runUntil(() -> ShadowLog.getLogsForTag("FrameProbe").stream()
                .anyMatch(log -> log.msg.equals("fim")), 30000));
        // A logged HTTP 206 shows the media was fetched with range requests, not as one full
        // download.
        assertTrue(ShadowLog.getLogsForTag("HttpMediaDS").stream().anyMatch(log -> log.msg.contains("HTTP 206")));

        Bitmap[] frames = new Bitmap[3];
        // These times must match the ones the probe grabs, because each file is looked up by name
        // as probe_<seconds>s.png.
        long[] seconds = {1, 30, 120};
        for (int i = 0; i < 3; i++) {
            File png = new File(context.getExternalCacheDir(), "probe_" + seconds[i] + "s.png");
            assertTrue(png + " saved", png.isFile());
            byte[] bytes = Files.readAllBytes(png.toPath());
            frames[i] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertNotNull(frames[i]);
            // Every saved frame is 320x180, whatever the size of the source video.
            assertEquals(320, frames[i].getWidth());
            assertEquals(180, frames[i].getHeight());
        }
        // The stand-in is 20 s long: 30 s and 120 s both give the last key frame's picture.
        assertFalse(frames[0].sameAs(frames[1]));
        assertTrue(frames[1].sameAs(frames[2]));
    }

    @Test
    public void aSourceWhoseRangesGiveNoTotalLengthIsStillRead() throws Exception {
        try (OddMediaServer server = new OddMediaServer(false)) {
            FrameGrabber grabber = new FrameGrabber();
            assertTrue(grabber.open(server.url(), new HashMap<String, String>()));
            assertNotNull(grabber.frameAt(1_000_000L, 320, 180));
            grabber.close();
        }
    }
}
