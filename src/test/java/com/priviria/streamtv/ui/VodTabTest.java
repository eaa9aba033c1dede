/*
 * Runs HomeActivity's Movies and Series tabs with add-ons installed and checks browsing and search
 * through the remote. Every step goes through click, which focuses a view and presses center.
 * Results are checked with assertTitles, which waits until the items grid holds exactly the
 * expected count and then compares the titles in order. Browsing covers catalog chips, genre chips
 * and paging. Search covers having no searchable catalog, searching as the user types, and the
 * action key and button for one letter.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.start.Remote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 7 and 8: browsing and searching the Movies and Series tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Remote remote = new Remote();
    /**
     * Each test sets this before the helpers run, because assertTitles reads the grid from it.
     */
    private HomeActivity home;

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void browsesCatalogsGenresAndPages() throws Exception {
        StandIns.install("cinemeta");
        home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));
        RecyclerView catalogs = home.findViewById(R.id.recycler_vod_catalogs);
        RecyclerView genres = home.findViewById(R.id.recycler_vod_genres);
        click(home.findViewById(R.id.tab_movies));
        assertEquals(Arrays.asList("Novidades", "Populares"), labels(catalogs, R.id.text_chip_label));
        assertEquals("Todos", labels(genres, R.id.tv_category_name).get(0));
        assertEquals(11, genres.getAdapter().getItemCount());
        assertTitles("Corrida contra o Tempo", "Risos de Verão", "Operação Tempestade", "O Farol do Fim do Mundo");

        click(chip(catalogs, R.id.text_chip_label, "Populares"));
        assertTitles("A Última Estação", "O Farol do Fim do Mundo", "Operação Tempestade", "Pequenos Exploradores");
        click(chip(genres, R.id.tv_category_name, "Ação"));
        assertTitles("Operação Tempestade", "Corrida contra o Tempo");
        click(chip(genres, R.id.tv_category_name, "Todos"));
        assertTitles("A Última Estação", "O Farol do Fim do Mundo", "Operação Tempestade", "Pequenos Exploradores");

        // Each page is the catalog's pageSize (4) further on.
        click(home.findViewById(R.id.btn_vod_load_more));
        // After a first page of 4, two more loads take the grid to 9 titles, so the third page
        // adds only one.
        click(home.findViewById(R.id.btn_vod_load_more));
        assertTitles("A Última Estação", "O Farol do Fim do Mundo", "Operação Tempestade", "Pequenos Exploradores",
                "Café com Açúcar", "Corrida contra o Tempo", "Noite de Estreia", "Sombras na Serra",
                "Risos de Verão");

        // Switching tab retitles the shared VOD view as Séries and shows series titles.
        click(home.findViewById(R.id.tab_series));
        assertEquals("Séries", ((TextView) home.findViewById(R.id.text_vod_title)).getText().toString());
        assertTitles("Planeta Azul Profundo", "Vale dos Ecos", "Detetives da Madrugada");
    }

    @Test
    public void searchesEverySearchCapableCatalog() throws Exception {
        StandIns.install("topstreaming");
        home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));
        TextView field = home.findViewById(R.id.edit_vod_search);
        TextView empty = home.findViewById(R.id.text_vod_empty);
        click(home.findViewById(R.id.tab_movies));
        field.requestFocus();
        // With only an add-on that offers no search installed, typing three letters shows the
        // no-provider message, which names the content type movie.
        remote.type("est");
        remote.run(1000);
        assertEquals("Nenhum provedor instalado oferece busca para movie", empty.getText().toString());

        // After a second add-on is installed mid-test and the tab is entered again, three typed
        // letters search as they are typed, with no action key.
        StandIns.install("cinemeta");
        click(home.findViewById(R.id.tab_movies));
        field.requestFocus();
        remote.type("est");
        assertTitles("A Última Estação", "Operação Tempestade", "Noite de Estreia");

        // One letter does not search as it is typed; the keyboard's action key and the search
        // button do.
        field.setText("");
        // One letter does not search by itself, so imeAction triggers the search. z matches
        // nothing, and the empty view quotes the query.
        remote.type("z");
        remote.imeAction();
        remote.run(1000);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Nenhum resultado encontrado para \"z\"", empty.getText().toString());
        field.setText("");
        remote.type("v");
        // The same single-letter case, this time triggered by the search button.
        click(home.findViewById(R.id.btn_vod_search_action));
        assertTitles("Risos de Verão");
    }

    /** Focuses a view and presses the remote's center key on it. */
    private void click(View view) {
        // Fails the test if the view cannot take focus, so a press never lands on whatever held
        // focus before.
        assertTrue(view.requestFocus());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // 500 ms after each press gives the resulting work time to run before the next step.
        remote.run(500);
    }

    /** The grid's titles once it shows that many. */
    private void assertTitles(String... expected) {
        RecyclerView grid = home.findViewById(R.id.recycler_vod_items);
        // The result of runUntil is ignored, so a timeout falls through to the assertEquals below,
        // which then reports the titles actually shown. Labels come only from attached children,
        // so the count check waits out a half-laid-out grid.
        remote.runUntil(() -> grid.isShown() && grid.getAdapter().getItemCount() == expected.length
                && labels(grid, R.id.text_catalog_title).size() == expected.length, 5000);
        assertEquals(Arrays.asList(expected), labels(grid, R.id.text_catalog_title));
    }

    /**
     * Searches only the row's attached children. A chip that is not laid out is not found and ends
     * the test with an AssertionError.
     */
    private static View chip(RecyclerView row, int labelId, String label) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View chip = row.getChildAt(i);
            if (label.contentEquals(((TextView) chip.findViewById(labelId)).getText())) return chip;
        }
        throw new AssertionError("No chip " + label);
    }

    /**
     * Reads the labels of attached children only, in child order.
     */
    private static List<String> labels(RecyclerView row, int labelId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            out.add(((TextView) row.getChildAt(i).findViewById(labelId)).getText().toString());
        }
        return out;
    }
}
