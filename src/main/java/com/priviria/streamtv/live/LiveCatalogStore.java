/*
 * Persists the curated live catalog as JSON in the app's files directory through AtomicFile,
 * seeding it from a bundled asset when the file does not yet exist at construction. Reads parse
 * the whole file and yield null on any failure. loadCompatible and clearStalePreferredSources
 * compare the stored addon fingerprint with one computed from the currently enabled addons to
 * decide whether stored source pins still apply. The public instance methods synchronize on the
 * store.
 */
package com.priviria.streamtv.live;

import android.content.Context;
import android.util.AtomicFile;

import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.ChannelStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores the curated live channel catalog.
 *
 * A missing file is seeded from the bundled asset; saves replace it atomically.
 */
public final class LiveCatalogStore {
    private static final String FILE_NAME = "curated_live_catalog.json";
    private static final String SEED_ASSET = "curated_live_catalog.json";
    private final AtomicFile file;

    public LiveCatalogStore(Context context) {
        Context appContext = context.getApplicationContext();
        File storageFile = new File(appContext.getFilesDir(), FILE_NAME);
        file = new AtomicFile(storageFile);
        // Seeding happens only when no file exists, so an existing catalog is never overwritten by
        // the asset.
        if (!storageFile.exists()) {
            seedBundledCatalog(appContext);
        }
    }

    /**
     * Returns the stored catalog unchanged when fingerprints match; otherwise a filtered copy
     * under the current fingerprint; null when nothing is stored, the file is unreadable, or no
     * entry survives.
     */
    public synchronized CuratedLiveCatalog loadCompatible(List<Models.AddonDescriptor> addons) {
        CuratedLiveCatalog stored = read();
        if (stored == null) return null;
        String currentFingerprint = fingerprint(addons);
        if (currentFingerprint.equals(stored.getAddonFingerprint())) return stored;

        // Fingerprint differs: keep entries whose addon is still enabled and serves
        // streams, without their preferred source IDs.
        Map<String, Models.AddonDescriptor> installedById = new HashMap<>();
        if (addons != null) {
            for (Models.AddonDescriptor addon : addons) {
                if (addon != null && addon.isEnabled()) {
                    installedById.put(addon.getInstallationId(), addon);
                }
            }
        }
        List<CuratedLiveCatalog.Entry> safeEntries = new ArrayList<>();
        for (CuratedLiveCatalog.Entry entry : stored.getEntries()) {
            if (entry == null || entry.getChannel() == null || entry.getGroup() == null) continue;
            Models.Channel channel = entry.getChannel();
            // An entry survives only if an enabled addon owns its namespace and supports the
            // "stream" resource for its type and id.
            Models.AddonDescriptor owner = installedById.get(channel.getContentRef().getNamespace());
            if (owner == null || !owner.supportsResource("stream", channel.getContentRef().getType(),
                    channel.getContentRef().getId())) {
                continue;
            }
            // Pins are cleared because the stored fingerprint no longer matches the addon set.
            Models.Channel unpinned = channel.withPreferredSourceId(null);
            safeEntries.add(new CuratedLiveCatalog.Entry(unpinned, entry.getGroup(),
                    entry.getCanonicalKey()));
        }
        if (safeEntries.isEmpty()) return null;
        // The original scan time is kept; only the fingerprint is updated.
        return new CuratedLiveCatalog(currentFingerprint, stored.getScannedAtMs(), safeEntries);
    }

    /** Removes persisted IDs only when the installed addon set changed. */
    public synchronized void clearStalePreferredSources(List<Models.AddonDescriptor> addons,
            ChannelStore channelStore) throws IOException {
        CuratedLiveCatalog stored = read();
        // Nothing to clear when no catalog is stored or the addon set is unchanged.
        if (stored == null || fingerprint(addons).equals(stored.getAddonFingerprint())) return;
        if (channelStore == null) return;
        // Maps each pinned channel's content path to its pinned source id; blank ids are skipped
        // and a duplicate path keeps the last id.
        Map<String, String> stale = new HashMap<>();
        for (CuratedLiveCatalog.Entry entry : stored.getEntries()) {
            if (entry != null && entry.getChannel() != null
                    && entry.getChannel().getPreferredSourceId() != null
                    && !entry.getChannel().getPreferredSourceId().trim().isEmpty()) {
                stale.put(entry.getChannel().getContentRef().toPath(),
                        entry.getChannel().getPreferredSourceId());
            }
        }
        channelStore.clearPreferredSourceIdsIfMatching(stale);
    }

    public synchronized void save(CuratedLiveCatalog catalog) throws IOException {
        // An empty catalog is refused so it cannot replace an existing one.
        if (catalog == null || catalog.getEntries().isEmpty()) {
            throw new IOException("Catálogo curado vazio não pode substituir a versão atual");
        }
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a side file that finishWrite commits and failWrite discards, so
            // readers see either the old or the new catalog.
            output = file.startWrite();
            output.write(catalog.toJson().toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw new IOException("Não foi possível salvar canais curados", e);
        }
    }

    public synchronized void invalidate() {
        // After deletion read returns null; the seed is copied again only when a new store is
        // constructed.
        file.delete();
    }

    /**
     * Order-independent digest of the enabled addons: each becomes "installationId|manifestId",
     * the tokens are sorted and newline-joined, and the result is the hex hash of that text plus
     * ":" and the count, for example ":2" for two enabled addons. Disabled or null addons are
     * ignored.
     */
    public static String fingerprint(List<Models.AddonDescriptor> addons) {
        List<String> tokens = new ArrayList<>();
        if (addons != null) {
            for (Models.AddonDescriptor addon : addons) {
                if (addon != null && addon.isEnabled()) {
                    tokens.add(addon.getInstallationId() + '|' + addon.getManifestId());
                }
            }
        }
        Collections.sort(tokens);
        StringBuilder builder = new StringBuilder();
        for (String token : tokens) builder.append(token).append('\n');
        return Integer.toHexString(builder.toString().hashCode()) + ':' + tokens.size();
    }

    private void seedBundledCatalog(Context context) {
        FileOutputStream output = null;
        try (InputStream input = context.getAssets().open(SEED_ASSET)) {
            // Commit through AtomicFile so an interrupted first launch cannot leave
            // a partial copy behind.
            output = file.startWrite();
            // Streams the asset into the side file in 8 KB chunks.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            file.finishWrite(output);
        } catch (Exception e) {
            // Discards any partial copy; with no seed the store simply starts empty and read
            // returns null.
            if (output != null) file.failWrite(output);
            // A missing or unreadable seed is ignored.
        }
    }

    private CuratedLiveCatalog read() {
        // Reads the whole committed file into memory before parsing it as one JSON object.
        try (FileInputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return CuratedLiveCatalog.fromJson(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
        } catch (Exception ignored) {
            return null;
        }
    }
}
