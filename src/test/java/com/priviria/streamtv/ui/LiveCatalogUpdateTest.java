/*
 * Presses the Live tab's update button and follows the status text from the first "Testando 1 de
 * 5: " to the final count. It then checks that the curated JSON file exists in the files dir and
 * that the adapter holds the reordered, renumbered list. Setup comes from LiveTabTest.openLiveTab,
 * so the same add-on and tab are used.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 21: "Atualizar canais" test-plays every channel and the Live tab shows the curated list. */
@RunWith(RobolectricTestRunner.class)
public class LiveCatalogUpdateTest {

    @Test
    public void updateKeepsTheChannelsThatPlayGroupedAndTheTabShowsThem() throws Exception {
        Remote remote = new Remote();
        HomeActivity home = LiveTabTest.openLiveTab(remote);
        RecyclerView rows = home.findViewById(R.id.recycler_live_channels);
        // Five channels must show before the update, so the later drop to four shows that one was
        // removed.
        assertTrue(remote.runUntil(() -> rows.getChildCount() == 5, 10_000));

        home.findViewById(R.id.btn_update_live_catalog).performClick();
        TextView status = home.findViewById(R.id.text_live_catalog_update_status);
        assertTrue(remote.runUntil(() -> status.getText().toString().startsWith("Testando 1 de 5: "), 5_000));
        // Allows up to 90 s for all five channels to be tried; the final message counts only the
        // ones kept.
        assertTrue(remote.runUntil(() -> "4 canais atualizados.".equals(status.getText().toString()), 90_000));
        assertTrue(new File(home.getFilesDir(), "curated_live_catalog.json").isFile());

        // Música Brasil's stream fails and is left out; the rest are ordered by group, then renumbered.
        assertTrue(remote.runUntil(() -> rows.getChildCount() == 4, 5_000));
        List<Models.Channel> shown = ((ChannelAdapter) rows.getAdapter()).getChannels();
        List<String> names = new ArrayList<>();
        // Each entry joins number, name and categories into one string, so order, renumbering and
        // grouping are checked by a single comparison.
        for (Models.Channel channel : shown) names.add(channel.getLocalNumber() + " " + channel.getName()
                + " " + channel.getCategories());
        assertEquals(Arrays.asList("1 Esporte Total HD [Esportes]", "2 Cine Clássicos [Filmes e Séries]",
                "3 Canal Notícias 24 [Notícias]", "4 Mundo Infantil [Infantis]"), names);
        // The button stays visible after a finished update.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_update_live_catalog).getVisibility());
        remote.close();
    }
}
