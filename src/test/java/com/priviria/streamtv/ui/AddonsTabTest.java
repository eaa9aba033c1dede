/*
 * Drives HomeActivity's add-ons tab through Remote, focusing views and pressing the center key as
 * a TV remote would, and reads toasts, status text, the screen and addons.json. The first test
 * covers validation, the prefill buttons, a failing and a working install, and a restart through
 * Device.freshProcess that must read the add-on back with its URL. The second test installs two
 * add-ons and follows how disabling, enabling and removing the first one changes the movie tab's
 * catalog chips. Each test closes its Remote afterwards.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.start.Remote;
import com.priviria.streamtv.store.AddonStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Jobs 4 and 5: the add-ons tab installs, enables, disables and removes add-ons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddonsTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the first test replaces it after the restart; close() then closes
     * whichever instance is current.
     */
    private Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    @Test
    public void installsByManifestUrlAndReadsItBackAfterARestart() throws Exception {
        HomeActivity home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));
        // With nothing installed, the screen opens on the add-ons view; after the restart below,
        // it opens on home instead.
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_addons).getVisibility());
        TextView field = home.findViewById(R.id.edit_addon_url);
        TextView status = home.findViewById(R.id.text_addon_status);

        // An empty field is refused with a toast before any request is made.
        click(home.findViewById(R.id.btn_install_addon));
        assertEquals("Insira a URL do manifesto", ShadowToast.getTextOfLatestToast());
        // A URL without a scheme is refused the same way.
        typeInto(field, "localhost:8765/cinemeta");
        click(home.findViewById(R.id.btn_install_addon));
        assertEquals("URL deve começar com https:// ou http://", ShadowToast.getTextOfLatestToast());

        // Pairs each prefill button with the string it must put into the field.
        int[][] prefills = {{R.id.btn_prefill_bestcine, R.string.manifest_url_hint},
                {R.id.btn_prefill_cinemeta, R.string.cinemeta_manifest_url},
                {R.id.btn_prefill_frostview, R.string.frostview_manifest_url},
                {R.id.btn_prefill_top_streaming, R.string.top_streaming_manifest_url}};
        for (int[] prefill : prefills) {
            click(home.findViewById(prefill[0]));
            assertEquals(app.getString(prefill[1]), field.getText().toString());
            // Each prefill also moves focus to the field, so the user can edit it or go on.
            assertTrue(field.isFocused());
        }

        // A manifest URL whose server answers HTTP 404, so the install fails.
        typeInto(field, StandIns.manifestUrl("nada"));
        click(home.findViewById(R.id.btn_install_addon));
        // The install finishes later, so the status is waited for, up to 5000 ms.
        assertTrue(remote.runUntil(() -> status.getText().toString().startsWith("Erro"), 5000));
        assertTrue(status.getText().toString(), status.getText().toString()
                .matches("Erro ao instalar extensão: .*HTTP 404.*"));

        String url = StandIns.manifestUrl("cinemeta");
        typeInto(field, url);
        click(home.findViewById(R.id.btn_install_addon));
        assertTrue(remote.runUntil(() -> status.getText().toString().contains("sucesso"), 5000));
        assertEquals("Extensão \"Filmes e Séries (local)\" instalada com sucesso.", status.getText().toString());
        assertTrue(remote.screenText().contains("Filmes e Séries (local)"));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "addons.json").toPath()),
                StandardCharsets.UTF_8);
        // The file holds only the encrypted form, never the URL as typed.
        assertTrue(saved.contains("transportUrlEncrypted") && !saved.contains(url));

        remote.close();
        // A fresh process and a new Remote mean the add-on must come from addons.json, not from
        // memory.
        Device.freshProcess();
        remote = new Remote();
        home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_home).getVisibility());
        click(home.findViewById(R.id.tab_addons));
        assertTrue(remote.screenText().contains("Filmes e Séries (local)"));
        // The stored URL decrypts back to exactly what was typed.
        assertEquals(url, AddonStore.getInstance(app).getAddons().get(0).getTransportUrl());
    }

    @Test
    public void enablesDisablesAndRemovesWithTheOtherTabsFollowing() throws Exception {
        // Installs both add-ons before the screen starts; the top-streaming one is first in the
        // list.
        StandIns.install("topstreaming", "cinemeta");
        HomeActivity home = (HomeActivity) remote.start(new Intent(app, HomeActivity.class));
        RecyclerView catalogs = home.findViewById(R.id.recycler_vod_catalogs);
        click(home.findViewById(R.id.tab_movies));
        // Four catalog chips while both add-ons are enabled.
        assertEquals(4, catalogs.getAdapter().getItemCount());

        click(home.findViewById(R.id.tab_addons));
        RecyclerView cards = home.findViewById(R.id.recycler_installed_addons);
        // The first card belongs to the top-streaming add-on.
        click(cards.getChildAt(0).findViewById(R.id.btn_toggle_addon));
        assertEquals("Desativada", text(cards.getChildAt(0), R.id.text_addon_status_badge));
        String topStreaming = AddonStore.getInstance(app).getAddons().get(0).getInstallationId();
        // A fresh store reads the disabled flag from the file.
        assertFalse(new AddonStore(app).getAddon(topStreaming).isEnabled());
        click(home.findViewById(R.id.tab_movies));
        // Disabling removes that add-on's catalogs and leaves the other add-on's two.
        assertEquals(2, catalogs.getAdapter().getItemCount());

        click(home.findViewById(R.id.tab_addons));
        click(cards.getChildAt(0).findViewById(R.id.btn_toggle_addon));
        assertTrue(new AddonStore(app).getAddon(topStreaming).isEnabled());
        // The add-on removed is the one just enabled again.
        click(cards.getChildAt(0).findViewById(R.id.btn_remove_addon));
        assertEquals("Extensão removida", ShadowToast.getTextOfLatestToast());
        List<Models.AddonDescriptor> left = new AddonStore(app).getAddons();
        assertEquals(1, left.size());
        assertEquals("localstub.cinemeta", left.get(0).getManifestId());
        // The list moves up, so the remaining add-on is now the first card.
        assertEquals("Filmes e Séries (local)", text(cards.getChildAt(0), R.id.text_addon_name));
        click(home.findViewById(R.id.tab_movies));
        // Still two chips: the removed add-on's catalogs are gone and the other's remain.
        assertEquals(2, catalogs.getAdapter().getItemCount());
        assertEquals("Novidades", text(catalogs.getChildAt(0), R.id.text_chip_label));
    }

    /** Focuses a view and presses the remote's center key on it. */
    private void click(View view) {
        // Fails the test if the view cannot take focus, since a remote could not reach it either.
        assertTrue(view.requestFocus());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        remote.run(500);
    }

    /** Empties the field, as the keyboard's clear key does, and types the text into it. */
    private void typeInto(TextView field, String text) {
        assertTrue(field.requestFocus());
        // Clearing first keeps text from an earlier step or a prefill out of the new entry.
        field.setText("");
        remote.type(text);
    }

    /**
     * Reads the text of one view inside a list item or card.
     */
    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
