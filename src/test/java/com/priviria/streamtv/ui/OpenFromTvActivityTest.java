/*
 * Seeds a progress record, waits for a Watch Next program to appear in the TvContract provider,
 * and starts the intent stored in that program through the Remote. The flow must end in
 * PlayerActivity, whose JSON playback request holds the same ref and a start position equal to the
 * saved 600_000 ms.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;

import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.playback.PlayerActivity;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.VodProgressStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens a Watch Next program: details of the title, which plays from where it was left. */
@RunWith(RobolectricTestRunner.class)
public class OpenFromTvActivityTest {

    @Test
    public void launcherProgramOpensDetailsAndResumesPlaying() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandIns.install("cinemeta", "frostview");
        Models.ContentRef ref = Models.ContentRef.of("imdb", "movie", "tt9900008");
        VodProgressStore.getInstance(app).saveProgress(ref, "tt9900008", 600_000, 7_080_000,
                "Operação Tempestade", null, null, null);
        Remote remote = new Remote();
        // A one-element array lets the lambda pass back the URI it read, since a lambda can only
        // capture effectively final locals.
        String[] program = new String[1];
        assertTrue(remote.runUntil(() -> (program[0] = launcherProgram(app)) != null, 5000));

        // The stored string is an intent: URI, so it is parsed with URI_INTENT_SCHEME.
        remote.start(Intent.parseUri(program[0], Intent.URI_INTENT_SCHEME));
        assertTrue(remote.runUntil(() -> remote.top() instanceof PlayerActivity, 15000));
        Models.PlaybackRequest request = Models.PlaybackRequest.fromJson(
                remote.top().getIntent().getStringExtra("playback_request"));
        assertEquals(ref, request.getContentRef());
        assertEquals(600_000, request.getStartPositionMs());
        remote.close();
    }

    /** The intent of the launcher's first Watch Next program, or null while there is none. */
    private static String launcherProgram(Context app) {
        // Only the intent URI column is queried. The cursor is closed by try-with-resources, and
        // an empty result gives null so runUntil keeps polling.
        try (Cursor rows = app.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI,
                new String[] {TvContract.WatchNextPrograms.COLUMN_INTENT_URI}, null, null, null)) {
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }
}
