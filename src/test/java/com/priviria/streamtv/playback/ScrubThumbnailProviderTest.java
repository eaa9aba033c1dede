/*
 * Plays an HTTPS MP4 from the add-on server in PlayerActivity and drives scrubbing with the D-pad.
 * Right and Left move a preview in 10 s steps, and its thumbnail is fetched over range requests.
 * Center seeks to the preview, and Back dismisses it without seeking. The helpers view, time and
 * player always read from remote.top(), so they follow whichever activity is in front.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.start.Remote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** Job 16: scrubbing with thumbnails read from the title over HTTP ranges. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrubThumbnailProviderTest {

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void dpadScrubsWithPreviewsCenterSeeksAndBackCancels() throws Exception {
        // The path ends in .mp4, the transport is HTTPS and there is no info hash, so
        // ScrubBuckets.isSupported accepts this source. The query only tags the URL.
        Models.StreamSource source = new Models.StreamSource("", "FrostView 1080p Dublado", "", Models.StreamTransport.HTTPS,
                Device.addonServer().baseUrl() + "/media/sample.mp4?q=1080p", null, null,
                Collections.<String, String>emptyMap(), Collections.<Models.SubtitleSource>emptyList(),
                Models.BehaviorHints.empty(), null);
        // The request is passed as JSON in "playback_request", in VOD mode from position 0.
        remote.start(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("playback_request",
                new Models.PlaybackRequest(Models.ContentRef.of("imdb", "movie", "tt9900001"), null, source,
                        Models.PlaybackMode.VOD, 0).toJson().toString()));
        assertTrue(remote.runUntil(() -> player().isPlaying(), 8000));
        // The first Back only hides the VOD controller, which the next check confirms. The
        // following Right press depends on that.
        remote.press(KeyEvent.KEYCODE_BACK);
        assertFalse(view(R.id.overlay_vod_controller).isShown());

        // With the bar hidden, right starts a scrub 10 s ahead and shows that moment's frame.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(view(R.id.layout_scrub_preview).isShown());
        ImageView thumbnail = (ImageView) view(R.id.iv_scrub_thumbnail);
        // The thumbnail arrives asynchronously, so the test waits until the ImageView holds a
        // bitmap.
        assertTrue(remote.runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable, 8000));
        assertEquals(View.GONE, view(R.id.tv_scrub_unavailable).getVisibility());
        assertEquals(320, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        assertTrue(ShadowLog.getLogsForTag("HttpMediaDS").stream().anyMatch(log -> log.msg.contains("HTTP 206")));
        // The scrub starts from the current position, a little past 0, so one 10 s step lands
        // somewhere from 00:10 to 00:19.
        assertTrue(time().startsWith("00:1"));

        // Further steps move the preview, up to the end; the player keeps playing where it was.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Adding another 10 s runs past the end of the media, so the preview clamps to its 20 s
        // length. Left then steps back 10 s to 00:10.
        assertEquals("00:20", time());
        remote.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("00:10", time());
        // A position still under 10 s shows the player was not seeked while scrubbing.
        assertTrue(player().getCurrentPosition() < 10_000);
        assertTrue(remote.runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable, 8000));

        // Center jumps there.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(view(R.id.layout_scrub_preview).isShown());
        // Center seeks to the previewed 10 s, within 1.5 s.
        assertTrue(Math.abs(player().getCurrentPosition() - 10_000) < 1500);

        // Back leaves the player where it is.
        remote.press(KeyEvent.KEYCODE_BACK);
        // After Back closes the previous state, Right opens a new scrub.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(view(R.id.layout_scrub_preview).isShown());
        long before = player().getCurrentPosition();
        remote.press(KeyEvent.KEYCODE_BACK);
        assertFalse(view(R.id.layout_scrub_preview).isShown());
        // A position not behind the earlier one shows Back did not seek.
        assertTrue(player().getCurrentPosition() >= before);
    }

    private String time() {
        return ((TextView) view(R.id.tv_scrub_time)).getText().toString();
    }

    private View view(int id) {
        return remote.top().findViewById(id);
    }

    private Player player() {
        return ((PlayerView) view(R.id.player_view)).getPlayer();
    }
}
