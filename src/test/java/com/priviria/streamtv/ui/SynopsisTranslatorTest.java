/*
 * Opens two movie details pages and checks the synopsis text view. An English synopsis is replaced
 * by a Portuguese one once translation finishes, and the original stays on the view's tag. A
 * synopsis that is already Portuguese is left as sent.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.start.Remote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: a synopsis the add-on sends in English is identified and shown in Portuguese; one already
 * in Portuguese stays as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SynopsisTranslatorTest {

    private static final String ENGLISH = "A garage band has a single night to prove it deserves the big stage.";
    private static final String PORTUGUESE = "Um faroleiro isolado recebe sinais estranhos vindos do mar e passa a duvidar da própria memória.";

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void englishSynopsisShowsInPortugueseAndPortugueseStaysAsSent() throws Exception {
        StandIns.install("cinemeta");
        Activity details = VodDetailsActivityTest.openDetails(remote, "movie", "tt9900009");
        TextView synopsis = details.findViewById(R.id.text_details_synopsis);
        // Translation arrives after the page has loaded, so the test waits up to 10 s for the text
        // to differ from the English original.
        assertTrue(remote.runUntil(() -> !ENGLISH.contentEquals(synopsis.getText()), 10_000));
        assertEquals("Uma garagem banda tem uma única noite para provar ela merece o grande palco.",
                synopsis.getText().toString());
        // The untranslated text stays available as the view's tag.
        assertEquals(ENGLISH, synopsis.getTag());

        // The detector is ready now: were this text taken for English, its "a" would become "uma".
        Activity portuguese = VodDetailsActivityTest.openDetails(remote, "movie", "tt9900001");
        TextView sent = portuguese.findViewById(R.id.text_details_synopsis);
        // There is no change to wait for here. The test runs 2 s of time and then checks that
        // nothing was replaced.
        remote.run(2000);
        assertEquals(PORTUGUESE, sent.getText().toString());
    }
}
