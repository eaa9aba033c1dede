/*
 * Checks that AddonStore keeps an add-on whose encrypted transport URL cannot be opened. It loads
 * an addons.json written straight to the app's files directory. That add-on stays listed, with an
 * empty URL and a fixed description, while a plain-text URL is read as it is. One change made
 * through the store then shows that a save rewrites the readable URL in encrypted form and keeps
 * both enabled flags.
 */
package com.priviria.streamtv.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.priviria.streamtv.model.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** An add-on whose stored URL the keystore can no longer open stays listed, marked, without a URL. */
@RunWith(RobolectricTestRunner.class)
public class AddonStoreTest {

    @Test
    public void keepsAnAddonWhoseUrlCannotBeDecryptedMarkedAndWithoutItsUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first entry has an empty plain URL and an encrypted value the keystore cannot open;
        // the second has only a plain URL.
        String saved = "{\"version\":1,\"addons\":["
                + "{\"installationId\":\"lost_1\",\"manifestId\":\"org.lost\",\"name\":\"Perdida\","
                + "\"description\":\"Filmes\",\"transportUrl\":\"\",\"transportUrlEncrypted\":\"bm90IGEgc2VhbGVkIHVybA==\"},"
                + "{\"installationId\":\"plain_1\",\"manifestId\":\"org.plain\",\"name\":\"Simples\","
                + "\"transportUrl\":\"http://plain.example/manifest.json\"}]}";
        Files.write(new File(context.getFilesDir(), "addons.json").toPath(), saved.getBytes(StandardCharsets.UTF_8));

        AddonStore store = new AddonStore(context);
        // A failed decryption does not count as a load error, so the store stays writable.
        assertFalse(store.hasLoadError());
        List<Models.AddonDescriptor> addons = store.getAddons();
        assertEquals(2, addons.size());
        assertEquals("", addons.get(0).getTransportUrl());
        // The marker replaces the saved description, so the user can see why the add-on has no
        // URL.
        assertEquals("[Decryption Error: Unreadable securely stored URL]", addons.get(0).getDescription());
        assertEquals("http://plain.example/manifest.json", addons.get(1).getTransportUrl());

        // The store still takes changes, and saves the readable URL encrypted from then on.
        store.setAddonEnabled("lost_1", false);
        String written = new String(Files.readAllBytes(new File(context.getFilesDir(), "addons.json").toPath()),
                StandardCharsets.UTF_8);
        // The plain URL no longer appears anywhere in the file after this save, so it was written
        // encrypted.
        assertFalse(written.contains("plain.example"));
        // Fresh stores reread the file: the plain add-on decrypts back to the same URL, and the
        // lost one keeps the disabled flag just set.
        Models.AddonDescriptor reread = new AddonStore(context).getAddon("plain_1");
        assertEquals("http://plain.example/manifest.json", reread.getTransportUrl());
        assertFalse(new AddonStore(context).getAddon("lost_1").isEnabled());
        assertTrue(reread.isEnabled());
    }
}
