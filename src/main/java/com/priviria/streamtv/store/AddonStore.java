package com.priviria.streamtv.store;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import com.priviria.streamtv.model.Models;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton Addon Store
 * Persists addon descriptors in an AtomicFile, storing transport URLs
 * encrypted through KeystoreCrypto.
 */
public final class AddonStore {

    private static final String TAG = "AddonStore";
    private static final String FILE_NAME = "addons.json";
    
    // Static double-checked locking variables
    private static volatile AddonStore sInstance;
    private static final Object S_LOCK = new Object();
    
    private final AtomicFile atomicFile;
    private final KeystoreCrypto crypto;
    
    /**
     * Keyed by installation ID. LinkedHashMap keeps insertion order, which is the order written to
     * the file and returned by the getters.
     */
    private final Map<String, Models.AddonDescriptor> addonsMap = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * Set at the start of loadInternal and never cleared, so a failed load is not retried
     * automatically; loadError stays set until recoverCorruptedState succeeds in clearing it.
     */
    private boolean loaded = false;
    private String loadError = null;
    
    /**
     * Observer notifying UI managers of addon database structure changes.
     */
    public interface Listener {
        /**
         * Receives an unmodifiable list captured under the lock when the change was committed. It
         * is called after the lock is released, so it may call back into the store.
         */
        void onAddonsChanged(List<Models.AddonDescriptor> addons);
    }
    
    /**
     * Retrieves application-wide singleton instance.
     */
    public static AddonStore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (S_LOCK) {
                if (sInstance == null) {
                    sInstance = new AddonStore(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Opens the addon file and loads its contents immediately.
     */
    public AddonStore(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        this.atomicFile = new AtomicFile(file);
        this.crypto = KeystoreCrypto.getInstance();
        loadInternal();
    }
    
    /**
     * Health checkers to diagnose file corruption.
     */
    public synchronized boolean hasLoadError() {
        return loadError != null;
    }
    
    public synchronized String getLoadErrorMessage() {
        return loadError;
    }
    
    /**
     * Explicit resolver to erase corrupted or altered addon configs.
     * One-shot clean write via AtomicFile.
     */
    public synchronized void recoverCorruptedState(boolean confirmed) throws IOException {
        // Does nothing without explicit confirmation. Writes an empty store to disk first and only
        // then clears the error and empties memory; listeners are not notified.
        if (!confirmed) return;
        saveCandidate(new LinkedHashMap<>());
        loadError = null;
        
        // Propagate clean state into memory
        addonsMap.clear();
    }
    
    /**
     * Safe read query resolving immutable snapshot clones.
     */
    public synchronized List<Models.AddonDescriptor> getAddons() {
        ensureLoaded();
        // Copied into a new list, so later store changes do not show in it; the descriptors
        // themselves are the stored instances.
        return Collections.unmodifiableList(new ArrayList<>(addonsMap.values()));
    }
    
    /**
     * Safe read query filtering out only active plugins.
     */
    public synchronized List<Models.AddonDescriptor> getEnabledAddons() {
        ensureLoaded();
        List<Models.AddonDescriptor> enabled = new ArrayList<>();
        for (Models.AddonDescriptor desc : addonsMap.values()) {
            if (desc.isEnabled()) {
                enabled.add(desc);
            }
        }
        return Collections.unmodifiableList(enabled);
    }
    
    /**
     * Direct lookup by installation ID.
     */
    public synchronized Models.AddonDescriptor getAddon(String installationId) {
        ensureLoaded();
        return addonsMap.get(installationId);
    }
    
    /**
 * Registers or updates descriptor matching collection state.
     */
    public void addOrUpdateAddon(Models.AddonDescriptor addon) throws IOException {
        // Null descriptors and empty installation IDs are ignored without a write or an exception.
        if (addon == null || addon.getInstallationId().isEmpty()) return;
        
        List<Listener> onChangeListeners;
        List<Models.AddonDescriptor> currentSnapshot;
        
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();
            
            // Stage candidate
            Map<String, Models.AddonDescriptor> candidate = new LinkedHashMap<>(addonsMap);
            // An existing ID keeps its position in the LinkedHashMap; a new ID is appended at the
            // end.
            candidate.put(addon.getInstallationId(), addon);
            
            // Write to flash directly (AtomicFile)
            saveCandidate(candidate);
            
            // Commit into memory
            addonsMap.clear();
            addonsMap.putAll(candidate);
            
            // Listeners and snapshot are copied under the lock and used after it is released, so
            // callbacks run without this monitor held, unless the caller holds it (setAddonEnabled).
            onChangeListeners = new ArrayList<>(listeners);
            currentSnapshot = Collections.unmodifiableList(new ArrayList<>(addonsMap.values()));
        }
        
        notifyListeners(onChangeListeners, currentSnapshot);
    }
    
    /**
     * Removes registered descriptor entirely.
     */
    public void removeAddon(String installationId) throws IOException {
        if (installationId == null) return;
        
        List<Listener> onChangeListeners;
        List<Models.AddonDescriptor> currentSnapshot;
        
        synchronized (this) {
            ensureLoaded();
            // The corruption check comes before the membership test, so a corrupted store throws
            // even for an unknown ID.
            checkNoCorruption();
            
            // Unknown ID: no write and no notification.
            if (!addonsMap.containsKey(installationId)) return;
            
            Map<String, Models.AddonDescriptor> candidate = new LinkedHashMap<>(addonsMap);
            candidate.remove(installationId);
            
            saveCandidate(candidate);
            
            addonsMap.clear();
            addonsMap.putAll(candidate);
            
            onChangeListeners = new ArrayList<>(listeners);
            currentSnapshot = Collections.unmodifiableList(new ArrayList<>(addonsMap.values()));
        }
        
        notifyListeners(onChangeListeners, currentSnapshot);
    }
    
    /**
     * Toggles operational status by storing an updated copy of the descriptor.
     */
    public void setAddonEnabled(String installationId, boolean enabled) throws IOException {
        if (installationId == null) return;
        
        Models.AddonDescriptor updatedDesc;
        synchronized (this) {
            ensureLoaded();
            Models.AddonDescriptor current = addonsMap.get(installationId);
            if (current == null) return;
            updatedDesc = current.withEnabled(enabled);
            // Runs with the lock still held (it is reentrant), so a removal cannot come between the
            // read and the write and be undone. addOrUpdateAddon does the corruption check and
            // always writes, even when the enabled flag is unchanged; its listeners run under the
            // lock on this path.
            addOrUpdateAddon(updatedDesc);
        }
    }
    
    /**
     * Registers addon-modification tracking listener.
     */
    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Detaches observer from queue.
     */
    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    private void notifyListeners(List<Listener> snapshot, List<Models.AddonDescriptor> addons) {
        if (snapshot == null || addons == null) return;
        for (Listener listener : snapshot) {
            try {
                // A listener's exception is logged and swallowed so the remaining listeners still
                // run.
                listener.onAddonsChanged(addons);
            } catch (Exception e) {
                Log.e(TAG, "Listener notification failed", e);
            }
        }
    }
    
    private void ensureLoaded() {
        if (!loaded) {
            loadInternal();
        }
    }
    
    private void checkNoCorruption() throws IOException {
        if (loadError != null) {
            throw new IOException("Cannot mutate AddonStore: unrecovered read corruption error (" + loadError + "). Explicit recovery required.");
        }
    }
    
    private synchronized void loadInternal() {
        addonsMap.clear();
        loadError = null;
        // Marked loaded before reading, so a missing, blank or unparsable file still counts as
        // loaded.
        loaded = true;
        
        if (!atomicFile.getBaseFile().exists()) {
            return;
        }
        
        try (FileInputStream fis = atomicFile.openRead()) {
            // The loop stops at end of stream and only totalRead bytes are decoded, so a short
            // read never adds trailing zero bytes to the string.
            byte[] buffer = new byte[(int) atomicFile.getBaseFile().length()];
            int totalRead = 0;
            while (totalRead < buffer.length) {
                int read = fis.read(buffer, totalRead, buffer.length - totalRead);
                if (read < 0) break;
                totalRead += read;
            }
            String jsonStr = new String(buffer, 0, totalRead, StandardCharsets.UTF_8);
            // A blank file, or a root without an "addons" array, yields an empty store with no
            // error.
            if (jsonStr.trim().isEmpty()) return;
            
            JSONObject root = new JSONObject(jsonStr);
            JSONArray arr = root.optJSONArray("addons");
            if (arr == null) return;
            
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                
                // Decrypt field transparently
                String transportUrl = item.optString("transportUrl", "");
                // An encrypted field overrides the plain transportUrl. Entries without it, such as
                // those saved after an encryption failure, use the plain value as stored.
                String encryptedUrl = item.optString("transportUrlEncrypted", "");
                if (!encryptedUrl.isEmpty()) {
                    try {
                        transportUrl = crypto.decrypt(encryptedUrl);
                    } catch (KeystoreCrypto.CryptoException e) {
                        Log.e(TAG, "Failed to decrypt transport URL for addon: " + item.optString("manifestId"), e);
                        // Mark the addon as unreadable and drop its URL
                        item.put("description", "[Decryption Error: Unreadable securely stored URL]");
                        transportUrl = "";
                    }
                }
                item.put("transportUrl", transportUrl);
                
                Models.AddonDescriptor desc = Models.AddonDescriptor.fromJson(item);
                // Non-object items and empty installation IDs are skipped. A repeated ID keeps its
                // first position, holding the later entry's value.
                if (desc != null && !desc.getInstallationId().isEmpty()) {
                    addonsMap.put(desc.getInstallationId(), desc);
                }
            }
        } catch (Exception e) {
            // Any exception, including malformed JSON, blocks every mutator until
            // recoverCorruptedState. Entries parsed before the failure remain readable.
            Log.e(TAG, "Failed to load addons; marking unrecovered corruption", e);
            loadError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
    }
    
    /**
     * Executes transaction directly through AtomicFile system safety scheme.
     */
    private void saveCandidate(Map<String, Models.AddonDescriptor> targetMap) throws IOException {
        JSONObject root = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for (Models.AddonDescriptor desc : targetMap.values()) {
                // Callers hold the monitor while this runs.
                JSONObject obj = desc.toJson();
                
                // Encrypt transportUrl securely
                String rawUrl = desc.getTransportUrl();
                if (rawUrl != null && !rawUrl.isEmpty()) {
                    try {
                        String enc = crypto.encrypt(rawUrl);
                        obj.put("transportUrlEncrypted", enc);
                        obj.put("transportUrl", ""); // Blank the plain-text URL in the file payload
                    } catch (KeystoreCrypto.CryptoException e) {
                        // The object is then written as toJson produced it, without a
                        // transportUrlEncrypted field.
                        Log.w(TAG, "Keystore encryption failed; persisting URL directly", e);
                    }
                }
                arr.put(obj);
            }
            root.put("version", 1);
            root.put("addons", arr);
        } catch (Exception e) {
            // Serialization errors surface as IOException, before anything is written or committed
            // to memory.
            throw new IOException("Failed to serialize addons JSON", e);
        }
        
        byte[] buffer = root.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream fos = null;
        try {
            fos = atomicFile.startWrite();
            fos.write(buffer);
            atomicFile.finishWrite(fos);
        } catch (IOException e) {
            if (fos != null) {
                // Only when startWrite returned a stream. failWrite discards the partial write and
                // leaves the previous file in place.
                atomicFile.failWrite(fos);
            }
            throw e;
        }
    }
}
