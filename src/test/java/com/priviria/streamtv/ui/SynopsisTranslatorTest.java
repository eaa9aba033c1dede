package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;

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
 * A synopsis the add-on sends in English goes to language identification and translation; here
 * both fail (no Google Play services, no translation model), and the page keeps the text given.
 */
@RunWith(RobolectricTestRunner.class)
public class SynopsisTranslatorTest {

    private static final String ENGLISH = "A garage band has a single night to prove it deserves the big stage.";

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void failedTranslationLeavesTheSynopsisAsGiven() throws Exception {
        StandIns.install("cinemeta");
        Activity details = VodDetailsActivityTest.openDetails(remote, "movie", "tt9900009");
        TextView synopsis = details.findViewById(R.id.text_details_synopsis);
        assertEquals(ENGLISH, synopsis.getText().toString());
        remote.run(2000);
        assertEquals(ENGLISH, synopsis.getText().toString());
        assertEquals(ENGLISH, synopsis.getTag());
    }
}
