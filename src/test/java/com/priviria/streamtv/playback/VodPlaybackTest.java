/*
 * Runs PlayerActivity end to end for video on demand through Remote. Remote starts the activity
 * from an intent, presses remote-control keys, runs the looper for a time, and waits on a
 * condition with a limit. Each request is serialised to JSON in the intent and points at media on
 * the add-on server from Device.addonServer(). The tests cover the loading screen and the control
 * bar, a server that ignores ranges and an error overlay with retry and the source picker. They
 * also cover the picker shown when auto-select is off, the tracks picker, and the next-episode
 * prompt, countdown and episode drawer. Views are always looked up on remote.top(), the activity
 * in front.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.PlayerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.PlaybackPrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** VOD playback in PlayerActivity against the add-on stand-in's media (jobs 14, 17 and 18). */
@RunWith(RobolectricTestRunner.class)
public class VodPlaybackTest {

    /**
     * One Remote per test, closed after each so nothing carries over to the next test.
     */
    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void playsFromTheSavedPositionWithPauseSkipAndSpeed() throws Exception {
        // An array so the anonymous callback can write to it.
        boolean[] loadingAtCreate = new boolean[1];
        // Checks the last child of the content frame right after onCreate, before playback could
        // hide it. That child is the loading screen.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity activity, Bundle state) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                loadingAtCreate[0] = content.getChildAt(content.getChildCount() - 1).getVisibility() == View.VISIBLE;
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        // The request asks playback to start at 5000 ms.
        start(movieRequest("media/sample.mp4?q=720p", Models.StreamTransport.HTTPS, 5000));
        assertTrue("the loading screen covers the player at first", loadingAtCreate[0]);
        // runUntil returns false if the condition is still false after 8000 ms.
        assertTrue(remote.runUntil(() -> player().isPlaying(), 8000));
        assertEquals("the loading screen goes once playing", View.GONE, loadingScreen().getVisibility());
        assertTrue("started at the saved position", player().getCurrentPosition() >= 5000);

        // The bar opens on the seek bar; down reaches its buttons, left walks them.
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // The bar's focus starts on the seek bar, so down is pressed before walking to play/pause.
        walkLeftTo(R.id.btn_vod_play_pause);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player().isPlaying());
        long paused = player().getCurrentPosition();
        // The paused position must not move over a second of looper time.
        remote.run(1000);
        assertEquals(paused, player().getCurrentPosition());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player().isPlaying());

        // Right of play/pause is the +10 s button.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        long before = player().getCurrentPosition();
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("+10 s", player().getCurrentPosition() >= before + 10_000);
        remote.press(KeyEvent.KEYCODE_DPAD_LEFT);
        remote.press(KeyEvent.KEYCODE_DPAD_LEFT);
        before = player().getCurrentPosition();
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        long after = player().getCurrentPosition();
        // Two lefts reach the -10 s button. The 1 s slack covers playback that moves on between
        // reading the position and pressing.
        assertTrue("-10 s", after <= before - 9_000 && after >= before - 10_000);

        // Three rights from -10 s pass play/pause and +10 s to the speed button. One press steps
        // the speed to 1.25x.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("1.25x", ((TextView) remote.focusedView()).getText().toString());
        assertEquals(1.25f, player().getPlaybackParameters().speed, 0f);
    }

    @Test
    public void aSourceWhoseServerIgnoresTheRangeAndNeverEndsStillPlays() throws Exception {
        // true makes the server ignore the Range header and never end the response.
        // try-with-resources closes it even when the assertion fails.
        try (OddMediaServer server = new OddMediaServer(true)) {
            // Empty headers, subtitles and hints are passed instead of null.
            Models.StreamSource source = new Models.StreamSource("", "Ao vivo", "", Models.StreamTransport.HTTPS,
                    server.url(), null, null, Collections.<String, String>emptyMap(),
                    Collections.<Models.SubtitleSource>emptyList(), Models.BehaviorHints.empty(), null);
            start(new Models.PlaybackRequest(Models.ContentRef.of("imdb", "movie", "tt9900001"), null, source,
                    Models.PlaybackMode.VOD, 0));
            assertTrue(remote.runUntil(() -> player().isPlaying(), 8000));
        }
    }

    @Test
    public void failingSourceShowsTheErrorOverlayInFrontWithRetryChooseSourceAndBack() throws Exception {
        StandIns.install("cinemeta", "frostview");
        // offline.m3u8 does not play, so the error overlay must appear.
        start(movieRequest("media/hls/offline.m3u8", Models.StreamTransport.HLS, 0));
        assertTrue(remote.runUntil(() -> remote.top().findViewById(R.id.overlay_error_container).isShown(), 8000));
        assertEquals("the loading screen no longer covers the error", View.GONE, loadingScreen().getVisibility());
        assertTrue(remote.screenText().contains("Erro na Reprodução VOD"));

        // Retry plays the same source again, and it fails again.
        remote.top().findViewById(R.id.btn_error_retry).performClick();
        // Retry hides the overlay at once, before the same source fails again.
        assertFalse(remote.top().findViewById(R.id.overlay_error_container).isShown());
        assertTrue(remote.runUntil(() -> remote.top().findViewById(R.id.overlay_error_container).isShown(), 8000));

        // "Fontes" has the focus: it lists the add-ons' sources, and a choice plays.
        assertEquals(R.id.btn_error_select_source, remote.focusedView().getId());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(remote.runUntil(() -> remote.top().findViewById(R.id.overlay_sources_container).isShown(), 5000));
        // The picker reports how many sources the installed add-ons returned.
        assertTrue(remote.screenText().contains("6 fontes disponíveis"));
        // Two downs move to the third source, which plays the q=480p media.
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(remote.runUntil(() -> player().isPlaying(), 8000));
        assertTrue(player().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("q=480p"));

        // Back on a failed title leaves the player.
        Activity playerActivity = remote.top();
        // FLAG_ACTIVITY_SINGLE_TOP sends the new intent to the player already in front rather than
        // starting another. That is why the earlier reference is checked.
        play(movieRequest("media/hls/offline.m3u8", Models.StreamTransport.HLS, 0));
        assertTrue(remote.runUntil(() -> playerActivity.findViewById(R.id.overlay_error_container).isShown(), 8000));
        remote.press(KeyEvent.KEYCODE_BACK);
        assertTrue(playerActivity.isFinishing());
    }

    @Test
    public void withAutoSelectOffThePickerOpensInFrontOfTheLoadingScreen() throws Exception {
        StandIns.install("cinemeta", "frostview");
        // Turned off through the shared preferences store. The request also has no source, so one
        // must be picked from the list.
        PlaybackPrefsStore.getInstance(RuntimeEnvironment.getApplication()).setAutoSelect(false);
        start(new Models.PlaybackRequest(Models.ContentRef.of("imdb", "movie", "tt9900001"), null, null,
                Models.PlaybackMode.VOD, 0));
        assertTrue(remote.runUntil(() -> remote.top().findViewById(R.id.overlay_sources_container).isShown(), 8000));
        assertEquals(View.GONE, loadingScreen().getVisibility());
        // Center picks the focused source.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(remote.runUntil(() -> player().isPlaying(), 8000));
    }

    @Test
    public void trackPickerListsAudioAndTheSideLoadedSubtitleAndTurnsSubtitlesOff() throws Exception {
        start(movieRequest("media/sample.mp4?q=720p", Models.StreamTransport.HTTPS, 0));
        assertTrue(remote.runUntil(() -> player().isPlaying(), 8000));
        // The side-loaded Portuguese VTT from movieRequest is selected as soon as playback starts.
        assertTrue("the .vtt is selected", textSelected());

        remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        walkLeftTo(R.id.btn_vod_tracks);
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        String screen = remote.screenText();
        // An audio track with no language is shown with the code "und".
        assertTrue(screen, screen.contains("Idioma desconhecido (und)"));
        assertTrue(screen, screen.contains("Desativar legendas") && screen.contains("pt"));

        ViewGroup subtitles = remote.top().findViewById(R.id.rv_subtitle_tracks);
        // Child 0 is the off entry.
        subtitles.getChildAt(0).performClick();
        // Gives the player time to apply the new parameters.
        remote.run(500);
        assertFalse(textSelected());
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

        subtitles = remote.top().findViewById(R.id.rv_subtitle_tracks);
        subtitles.getChildAt(1).performClick();
        assertTrue(remote.runUntil(this::textSelected, 3000));
        // Back closes only the tracks picker.
        remote.press(KeyEvent.KEYCODE_BACK);
        assertFalse(remote.top().findViewById(R.id.overlay_tracks_container).isShown());
    }

    @Test
    public void episodesInThePlayerDrawerPromptCountdownAndAutoplay() throws Exception {
        StandIns.install("cinemeta", "frostview");
        Models.ContentRef series = Models.ContentRef.of("imdb", "series", "tt9900101");
        Models.VideoRef s1e3 = new Models.VideoRef(series, "tt9900101:1:3", 1, 3, "Retorno", null, null, null);
        // Starts episode 3 of season 1 at 6000 ms.
        start(new Models.PlaybackRequest(series, s1e3, null, Models.PlaybackMode.VOD, 6000));
        // The null check covers the time before the activity sets a player on its view.
        assertTrue(remote.runUntil(() -> player() != null && player().isPlaying(), 15000));

        // The next episode was looked up while playing; in the last 35 s the prompt offers it.
        assertTrue(remote.runUntil(() -> remote.top().findViewById(R.id.layout_next_episode).isShown(), 8000));
        assertTrue(remote.screenText(), remote.screenText().contains("Depois da Chuva (T2E1)"));
        // The countdown appears in the last 10 s and counts down.
        TextView countdown = remote.top().findViewById(R.id.tv_next_episode_countdown);
        assertTrue(remote.runUntil(countdown::isShown, 12000));
        // The countdown reads as a number followed by "s". Stripping the "s" leaves an integer to
        // compare.
        int first = Integer.parseInt(countdown.getText().toString().replace("s", ""));
        remote.run(2000);
        assertTrue(Integer.parseInt(countdown.getText().toString().replace("s", "")) < first);
        // At the end the next episode plays by itself.
        assertTrue(remote.screenText(), remote.runUntil(() -> episodeLine().startsWith("T2 · E1"), 30000));
        assertTrue(remote.runUntil(() -> player().isPlaying(), 15000));

        // The drawer lists the season's episodes; a choice plays it.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        remote.top().findViewById(R.id.btn_vod_episodes).performClick();
        // The drawer is a dialog, so its views are found on remote.dialog().
        assertTrue(remote.runUntil(() -> remote.dialog() != null, 5000));
        remote.run(500);
        String drawer = remote.screenText();
        assertTrue(drawer, drawer.contains("Temporada 2") && drawer.contains("2. Vozes Novas"));
        ViewGroup list = remote.dialog().findViewById(R.id.episode_drawer_list);
        // Child 1 plays season 2 episode 2.
        list.getChildAt(1).performClick();
        assertTrue(remote.runUntil(() -> episodeLine().startsWith("T2 · E2") && player().isPlaying(), 15000));
    }

    // --- helpers ---

    private static Models.PlaybackRequest movieRequest(String path, Models.StreamTransport transport, long startMs) {
        // Every media path is relative to the add-on server's base URL.
        String base = Device.addonServer().baseUrl() + "/";
        // Each movie request carries a Portuguese VTT subtitle from the same server.
        Models.StreamSource source = new Models.StreamSource("", "FrostView 720p Legendado", "O Farol · 720p",
                transport, base + path, null, null, Collections.<String, String>emptyMap(),
                Collections.singletonList(new Models.SubtitleSource("pt", base + "media/sample.pt.vtt", "por")),
                Models.BehaviorHints.empty(), null);
        return new Models.PlaybackRequest(Models.ContentRef.of("imdb", "movie", "tt9900001"), null, source,
                Models.PlaybackMode.VOD, startMs);
    }

    private void start(Models.PlaybackRequest request) throws Exception {
        remote.start(intent(request));
    }

    private void play(Models.PlaybackRequest request) throws Exception {
        // The single-top flag routes the intent to the player already in front.
        remote.start(intent(request).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private static Intent intent(Models.PlaybackRequest request) throws Exception {
        // The request goes as a JSON string under "playback_request", and the title under
        // "extra_vod_title".
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("playback_request", request.toJson().toString())
                .putExtra("extra_vod_title", "O Farol do Fim do Mundo");
    }

    private Player player() {
        // Null until the activity has set a player on its view.
        return ((PlayerView) remote.top().findViewById(R.id.player_view)).getPlayer();
    }

    /** TitleLoadingOverlay's view: the last child of the content frame. */
    private View loadingScreen() {
        ViewGroup content = remote.top().findViewById(android.R.id.content);
        // Relies on the loading overlay being the last view added to the content frame.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void walkLeftTo(int id) {
        // At most eight presses, so an unreachable button fails the assertion instead of looping
        // forever.
        for (int i = 0; i < 8 && remote.focusedView().getId() != id; i++) {
            remote.press(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertEquals(id, remote.focusedView().getId());
    }

    private boolean textSelected() {
        // True when any text group is selected, whichever track it is.
        for (Tracks.Group group : player().getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) return true;
        }
        return false;
    }

    /** The episode line of the VOD bar, e.g. "T2 · E1 · Depois da Chuva". */
    private String episodeLine() {
        return ((TextView) remote.top().findViewById(R.id.tv_vod_subtitle)).getText().toString();
    }
}
