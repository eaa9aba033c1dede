/*
 * Covers automatic source choice, both end to end, from Watch on the details page to
 * PlayerActivity's request, and by calling SourceProbe.selectBestSourceAsync directly. Covered
 * rules: a per-title preferred source, the session cache, ranking among sources of the same
 * language, HTTP probes against the add-on server's media (paths such as missing.mp4 fail), many
 * selections at once, and the fallbacks when no probe succeeds or no source is playable. The
 * session cache is static, so it is cleared before every test, and again mid-test when a later
 * step must not see an earlier choice.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.PlaybackPrefsStore;
import com.priviria.streamtv.ui.VodDetailsActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Automatic source choice (job 12): from Watch to the player, and its rules (preference, session cache, ranking, probes against the stand-in's media). */
@RunWith(RobolectricTestRunner.class)
public class SourceProbeTest {

    /**
     * The movie every direct selection runs against, and the key for both the session cache and
     * the preferred source.
     */
    private static final Models.ContentRef MOVIE = Models.ContentRef.of("imdb", "movie", "tt9900001");
    private final Context context = RuntimeEnvironment.getApplication();
    private final Remote remote = new Remote();

    @Before
    public void clearCache() {
        SourceProbe.clearSessionCache();
    }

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

    /** Watch with automatic source choice on (the default): the ranked source goes to the player. */
    @Test
    public void autoChoiceStartsThePlayerWithTheRankedSource() throws Exception {
        StandIns.install("cinemeta", "frostview");
        VodDetailsActivityTest.openDetails(remote, "movie", "tt9900001");
        Models.PlaybackRequest request = watch(remote);
        assertEquals("FrostView 1080p Dublado", request.getSource().getName());
        assertEquals("tt9900001", request.getContentRef().getId());
        assertEquals(Models.PlaybackMode.VOD, request.getMode());
    }

    /**
     * An HTTPS source from "frostview" on the add-on server. The path may carry a query so two
     * entries hit the same file through different URLs.
     */
    private static Models.StreamSource source(String name, String path) {
        return new Models.StreamSource("frostview", name, "", Models.StreamTransport.HTTPS,
                Device.addonServer().baseUrl() + "/" + path, null, null, Collections.<String, String>emptyMap(),
                Collections.<Models.SubtitleSource>emptyList(), Models.BehaviorHints.empty(), null);
    }

    /** The choice and its notice ("error: ..." when there is none). */
    private String[] choose(List<Models.StreamSource> sources) throws Exception {
        // The 15 s limit makes a hung probe fail the test instead of blocking it.
        return select(null, sources).get(15, TimeUnit.SECONDS);
    }

    /**
     * Turns the callback into a future of {name, notice}, or {"error: " + message, null} on error.
     * A null videoId selects for the movie itself.
     */
    private CompletableFuture<String[]> select(String videoId, List<Models.StreamSource> sources) {
        CompletableFuture<String[]> result = new CompletableFuture<>();
        SourceProbe.selectBestSourceAsync(context, MOVIE, videoId, sources, PlaybackPrefsStore.getInstance(context), null,
                new SourceProbe.ProbeCallback() {
                    @Override
                    public void onSourceSelected(Models.StreamSource source, String fallbackNotice) {
                        result.complete(new String[] {source.getName(), fallbackNotice});
                    }

                    @Override
                    public void onError(String message) {
                        result.complete(new String[] {"error: " + message, null});
                    }
                });
        return result;
    }

    @Test
    public void probesTheBestRankedAlikeSourcesAndKeepsOneThatAnswersForTheSession() throws Exception {
        List<Models.StreamSource> sources = Arrays.asList(
                source("Espelho 1080p Dublado", "media/missing.mp4"),
                source("FrostView 720p Dublado", "media/sample.mp4?q=720p"),
                source("FrostView 1080p Dublado", "media/sample.mp4?q=1080p"));
        // The Espelho source points at a missing file, so its probe fails. The working 1080p wins
        // over the 720p.
        assertEquals("FrostView 1080p Dublado", choose(sources)[0]);
        // The session cache answers next time, ahead of ranking and probes.
        assertEquals("FrostView 1080p Dublado", SourceProbe.getCachedSource(MOVIE, null).getName());
        // The new candidate also points at a working file, yet the cached choice is returned.
        assertEquals("FrostView 1080p Dublado", choose(Arrays.asList(
                source("Outro 1080p Dublado", "media/sample.mp4?o"), sources.get(2)))[0]);
    }

    @Test
    public void manySelectionsAtOnceStillProbeInsteadOfWaitingOut() throws Exception {
        List<Models.StreamSource> sources = Arrays.asList(
                source("Espelho 1080p Dublado", "media/missing.mp4"),
                source("FrostView 1080p Dublado", "media/sample.mp4?q=1080p"));
        List<CompletableFuture<String[]>> selections = new java.util.ArrayList<>();
        // Eight selections for distinct episode ids start without waiting on each other. Each must
        // still finish within 15 s with the working source.
        for (int episode = 1; episode <= 8; episode++) selections.add(select("tt9900001:1:" + episode, sources));
        for (CompletableFuture<String[]> selection : selections) {
            assertEquals("FrostView 1080p Dublado", selection.get(15, TimeUnit.SECONDS)[0]);
        }
    }

    @Test
    public void aPreferredSourceWinsAndALoneCandidateIsTakenUnprobedWithItsLanguageNotice() throws Exception {
        Models.StreamSource dubbed = source("FrostView 1080p Dublado", "media/sample.mp4?q=1080p");
        Models.StreamSource subtitled = source("FrostView 720p Legendado", "media/missing.mp4");
        // The preferred source wins over the dubbed 1080p even though its file is missing.
        ChannelStore.getInstance(context).setPreferredSourceId(MOVIE, subtitled.getPreferenceKey());
        assertEquals("FrostView 720p Legendado", choose(Arrays.asList(dubbed, subtitled))[0]);

        // The preference and the cache are both cleared so the lone-candidate case starts fresh.
        ChannelStore.getInstance(context).setPreferredSourceId(MOVIE, null);
        SourceProbe.clearSessionCache();
        String[] lone = choose(Collections.singletonList(subtitled));
        assertEquals("FrostView 720p Legendado", lone[0]);
        // The notice reports the language fallback, and the lone source is taken despite its
        // missing file.
        assertEquals("Sem fonte em Dublado; usando Legendado", lone[1]);
    }

    @Test
    public void whenEveryProbeFailsTheFirstRankedIsTakenAndWithoutPlayableSourcesNone() throws Exception {
        // Every file is missing, so the first ranked source is taken. The 1080p sources rank above
        // the 720p, and of the two 1080p sources the earlier one in the list wins.
        assertEquals("B 1080p Dublado", choose(Arrays.asList(
                source("A 720p Dublado", "media/missing-a.mp4"),
                source("B 1080p Dublado", "media/missing-b.mp4"),
                source("C 1080p Dublado", "media/missing-c.mp4")))[0]);
        // A torrent source with no URL is not playable by the player. With it as the only
        // candidate the result is an error and a null notice.
        Models.StreamSource torrent = new Models.StreamSource("frostview", "Torrent", "", Models.StreamTransport.TORRENT,
                null, "8f1c3a5e", 0, Collections.<String, String>emptyMap(),
                Collections.<Models.SubtitleSource>emptyList(), Models.BehaviorHints.empty(), null);
        SourceProbe.clearSessionCache();
        String[] none = choose(Collections.singletonList(torrent));
        assertEquals("error: Nenhuma fonte compatível com o reprodutor encontrada.", none[0]);
        assertNull(none[1]);
    }
}
