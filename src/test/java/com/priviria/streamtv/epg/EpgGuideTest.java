package com.priviria.streamtv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.ui.HomeActivity;
import com.priviria.streamtv.ui.LiveTabTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Job 23: the guide comes from the two XMLTV sources over https (the stand-in), is cached, and
 * its now/next shows in the Live tab's rows, the preview and the player's live bar.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgGuideTest {

    private static final List<String> NEWS_SHOWS = Arrays.asList("Jornal da Manhã", "Giro de Notícias");

    @Test
    public void guideFromBothSourcesShowsInRowsPreviewAndLiveBar() throws Exception {
        Remote remote = new Remote();
        HomeActivity home = LiveTabTest.openLiveTab(remote);
        RecyclerView rows = home.findViewById(R.id.recycler_live_channels);
        // Música Brasil is only in the second source; "Esporte Total HD" matches the guide's "Esporte Total".
        assertTrue(remote.runUntil(() -> rows.getChildCount() == 5
                && "Clipes Nacionais".equals(text(rows.getChildAt(4), R.id.text_channel_category)), 20_000));
        assertTrue(NEWS_SHOWS.contains(text(rows.getChildAt(0), R.id.text_channel_category)));
        assertTrue(Arrays.asList("Mesa Redonda", "Futebol Ao Vivo").contains(text(rows.getChildAt(2), R.id.text_channel_category)));
        assertEquals(4, new File(home.getFilesDir(), "epg").list((dir, name) -> name.endsWith(".xml.gz")
                || name.endsWith(".meta")).length);
        assertEquals(text(rows.getChildAt(0), R.id.text_channel_category),
                ((TextView) home.findViewById(R.id.text_preview_strip_now)).getText().toString());

        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Activity player = remote.top();
        assertTrue(remote.runUntil(() -> "Canal Notícias 24".equals(text(player, R.id.tv_live_channel_name)), 5_000));
        String now = text(player, R.id.tv_live_now_title);
        assertTrue(now, NEWS_SHOWS.contains(now));
        // The two shows alternate, so the next one is the other.
        assertEquals(NEWS_SHOWS.get(1 - NEWS_SHOWS.indexOf(now)), text(player, R.id.tv_live_next_title));
        assertTrue(text(player, R.id.tv_live_now_times).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        ProgressBar progress = player.findViewById(R.id.progress_live_epg);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getProgress() >= 0 && progress.getProgress() < 1000);
        remote.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
