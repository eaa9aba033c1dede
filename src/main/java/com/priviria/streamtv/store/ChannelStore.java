/*
 * Persists the user's channel state to one JSON file through AtomicFile: favorite content
 * references, a channel order list, a preferred source id per content path, the last channel and
 * the active category. The file is read once in the constructor. Every setter builds a candidate
 * copy, writes the whole state with saveCandidate and only then copies the candidate into the
 * fields, so a failed write leaves memory as it was. A failed read records loadError, and every
 * mutator then throws until recoverCorruptedState(true) writes an empty state. Listeners are
 * copied under the monitor and called after it is released, and getters return copies.
 */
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ChannelStore
 * Singleton Storage Manager managing Favorites, Sorted Channel ordering, PreferredSources,
 * and sticky category states in a designated channel_state.json file.
 *
 * Follows the criteria of:
 * - Atomic persistence via AtomicFile.
 * - Explicit error state blocks preventing mutation before resolution.
 * - In-memory state is only updated after a successful write.
 */
public final class ChannelStore {

    private static final String TAG = "ChannelStore";
    private static final String FILE_NAME = "channel_state.json";
    
    // Static double-checked locking variables
    private static volatile ChannelStore sInstance;
    private static final Object S_LOCK = new Object();
    
    private final AtomicFile atomicFile;
    
    /**
     * A LinkedHashSet keeps insertion order, and saveCandidate writes favorites to the file in
     * that order; membership follows ContentRef equality.
     */
    private final Set<Models.ContentRef> favorites = new LinkedHashSet<>();
    /**
     * Stored exactly as the caller gave it, so duplicates are kept, but loadInternal drops empty
     * strings when reading back.
     */
    private final List<String> channelOrder = new ArrayList<>();
    /**
     * Keyed by ContentRef.toPath(); a HashMap, so the key order in the written JSON object is not
     * fixed.
     */
    private final Map<String, String> preferredSources = new HashMap<>();
    /**
     * Null means no last channel, and saveCandidate then omits the lastChannel key entirely.
     */
    private Models.ContentRef lastChannel = null;
    /**
     * Never null: setActiveCategory maps null to the empty string, which stands for no category.
     */
    private String activeCategory = "";
    
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * Set to true at the start of loadInternal, even if the read then fails, so ensureLoaded does
     * not retry a failed load; the error stays until recovery.
     */
    private boolean loaded = false;
    private String loadError = null;
    
    /**
     * Observer notify when channel state property updates.
     */
    public interface Listener {
        void onChannelStateChanged();
    }
    
    /**
     * Retrieves application-wide singleton instance.
     */
    public static ChannelStore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (S_LOCK) {
                if (sInstance == null) {
                    // The application context is stored, so the singleton does not keep a
                    // shorter-lived caller context alive.
                    sInstance = new ChannelStore(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Opens the channel state file and loads its contents immediately.
     */
    public ChannelStore(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        atomicFile = new AtomicFile(file);
        // Read problems do not throw here; they are recorded in loadError for hasLoadError and
        // getLoadErrorMessage.
        loadInternal();
    }
    
    public synchronized boolean hasLoadError() {
        return loadError != null;
    }
    
    public synchronized String getLoadErrorMessage() {
        return loadError;
    }
    
    public synchronized void recoverCorruptedState(boolean confirmed) throws IOException {
        if (!confirmed) return;
        Set<Models.ContentRef> candFav = new LinkedHashSet<>();
        List<String> candOrd = new ArrayList<>();
        Map<String, String> candPref = new HashMap<>();
        
        // Writes an empty state without a lastChannel key, and clears the error and memory only
        // after that write succeeds. Listeners are not notified.
        saveCandidate(candFav, candOrd, candPref, null, "");
        loadError = null;
        
        favorites.clear();
        channelOrder.clear();
        preferredSources.clear();
        lastChannel = null;
        activeCategory = "";
    }
    
    public synchronized boolean isFavorite(Models.ContentRef ref) {
        ensureLoaded();
        // A null ref returns false instead of reaching the set.
        if (ref == null) return false;
        return favorites.contains(ref);
    }
    
    /**
     * Direct one-shot write; listeners are notified outside the lock.
     */
    public void setFavorite(Models.ContentRef ref, boolean fav) throws IOException {
        if (ref == null) return;
        List<Listener> toNotify;
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();
            Set<Models.ContentRef> cand = new LinkedHashSet<>(favorites);
            // Set.add and Set.remove report whether the set changed; for example, fav=true for a
            // ref already present gives false, so nothing is written or notified.
            boolean changed = fav ? cand.add(ref) : cand.remove(ref);
            if (!changed) return; // No-op suppression
            
            // The other fields are passed unchanged, so the written file differs from the current
            // one only in favorites.
            saveCandidate(cand, channelOrder, preferredSources, lastChannel, activeCategory);
            // Reached only when saveCandidate did not throw, keeping memory and file in step.
            favorites.clear();
            favorites.addAll(cand);
            toNotify = new ArrayList<>(listeners);
        }
        notifyListeners(toNotify);
    }
    
    /**
     * Reads the current state and passes its negation, so a ref that is not a favorite becomes one
     * with a single write.
     */
    public void toggleFavorite(Models.ContentRef ref) throws IOException {
        if (ref == null) return;
        setFavorite(ref, !isFavorite(ref));
    }
    
    public synchronized Set<Models.ContentRef> getFavorites() {
        ensureLoaded();
        return Collections.unmodifiableSet(new LinkedHashSet<>(favorites));
    }
    
    public synchronized Models.ContentRef getLastChannel() {
        ensureLoaded();
        return lastChannel;
    }
    
    /**
     * Direct one-shot write flash setup.
     */
    public void setLastChannel(Models.ContentRef ref) throws IOException {
        List<Listener> toNotify;
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();
            // Two checks skip the write: both null, or an equal ref. A null ref over a set channel
            // goes on and writes the state without a lastChannel key.
            if (lastChannel == null && ref == null) return;
            if (lastChannel != null && lastChannel.equals(ref)) return;
            
            saveCandidate(favorites, channelOrder, preferredSources, ref, activeCategory);
            lastChannel = ref;
            toNotify = new ArrayList<>(listeners);
        }
        notifyListeners(toNotify);
    }
    
    public synchronized String getPreferredSourceId(Models.ContentRef ref) {
        ensureLoaded();
        if (ref == null) return null;
        // Lookup uses the same toPath() key that setPreferredSourceId stores under.
        return preferredSources.get(ref.toPath());
    }
    
    /**
     * Direct one-shot write flash setup.
     */
    public void setPreferredSourceId(Models.ContentRef ref, String sourceId) throws IOException {
        if (ref == null) return;
        List<Listener> toNotify;
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();
            Map<String, String> cand = new HashMap<>(preferredSources);
            String path = ref.toPath();
            // A null or whitespace-only id removes the entry; any other id is stored untrimmed.
            // The file is written even when nothing changed.
            if (sourceId == null || sourceId.trim().isEmpty()) {
                cand.remove(path);
            } else {
                cand.put(path, sourceId);
            }
            saveCandidate(favorites, channelOrder, cand, lastChannel, activeCategory);
            preferredSources.clear();
            preferredSources.putAll(cand);
            toNotify = new ArrayList<>(listeners);
        }
        notifyListeners(toNotify);
    }
    
    /**
     * Removes a preference only if its stored value still equals the expected one. For example,
     * expected {"p": "s1"} with stored "p" mapped to "s2" leaves it in place and writes nothing.
     */
    public void clearPreferredSourceIdsIfMatching(Map<String, String> expectedPreferences) throws IOException {
        if (expectedPreferences == null || expectedPreferences.isEmpty()) return;
        List<Listener> toNotify;
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();
            Map<String, String> cand = new HashMap<>(preferredSources);
            boolean changed = false;
            for (Map.Entry<String, String> entry : expectedPreferences.entrySet()) {
                String path = entry.getKey();
                String expectedSourceId = entry.getValue();
                // An absent path gives get() == null, which equals() rejects, so missing entries
                // never count as a change.
                if (path != null && expectedSourceId != null && expectedSourceId.equals(cand.get(path))) {
                    cand.remove(path);
                    changed = true;
                }
            }
            if (!changed) return;
            
            saveCandidate(favorites, channelOrder, cand, lastChannel, activeCategory);
            preferredSources.clear();
            preferredSources.putAll(cand);
            toNotify = new ArrayList<>(listeners);
        }
        notifyListeners(toNotify);
    }
    
    public synchronized List<String> getChannelOrder() {
        ensureLoaded();
        return Collections.unmodifiableList(new ArrayList<>(channelOrder));
    }
    
    /**
     * Direct persistence save, then listeners are notified.
     */
    public void setChannelOrder(List<String> newOrder) throws IOException {
        List<Listener> toNotify;
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();
            // A null list clears the order. The caller's list is copied, and the file is written
            // even when the order is unchanged.
            List<String> cand = new ArrayList<>();
            if (newOrder != null) {
                cand.addAll(newOrder);
            }
            saveCandidate(favorites, cand, preferredSources, lastChannel, activeCategory);
            channelOrder.clear();
            channelOrder.addAll(cand);
            toNotify = new ArrayList<>(listeners);
        }
        notifyListeners(toNotify);
    }
    
    public synchronized String getActiveCategory() {
        ensureLoaded();
        return activeCategory;
    }
    
    public void setActiveCategory(String category) throws IOException {
        // Normalised before locking so the equals() check below and the field never see null.
        String nextCategory = category != null ? category : "";
        List<Listener> toNotify;
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();
            if (activeCategory.equals(nextCategory)) return;
            
            saveCandidate(favorites, channelOrder, preferredSources, lastChannel, nextCategory);
            activeCategory = nextCategory;
            toNotify = new ArrayList<>(listeners);
        }
        notifyListeners(toNotify);
    }
    
    public void addListener(Listener listener) {
        // The contains check stops the same listener from being registered and notified twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Runs on the caller's thread; each callback is guarded so one failing listener does not stop
     * the rest.
     */
    private void notifyListeners(List<Listener> toNotify) {
        if (toNotify == null) return;
        for (Listener l : toNotify) {
            try {
                l.onChannelStateChanged();
            } catch (Exception e) {
                Log.e(TAG, "Listener error", e);
            }
        }
    }
    
    /**
     * Called from synchronized code; loadInternal is synchronized too, and the monitor is
     * reentrant.
     */
    private void ensureLoaded() {
        if (!loaded) {
            loadInternal();
        }
    }
    
    /**
     * Every mutator calls this after ensureLoaded; recoverCorruptedState is the only writer that
     * skips it.
     */
    private void checkNoCorruption() throws IOException {
        if (loadError != null) {
            throw new IOException("Cannot mutate ChannelStore: unrecovered read corruption error (" + loadError + "). Explicit recovery required.");
        }
    }
    
    /**
     * Fields are reset first. If parsing throws partway, entries read before the failure stay in
     * memory while loadError blocks mutation.
     */
    private synchronized void loadInternal() {
        favorites.clear();
        channelOrder.clear();
        preferredSources.clear();
        lastChannel = null;
        activeCategory = "";
        loadError = null;
        loaded = true;
        
        // A missing file is a normal empty state, not an error.
        if (!atomicFile.getBaseFile().exists()) {
            return;
        }
        
        try (FileInputStream fis = atomicFile.openRead()) {
            byte[] buffer = new byte[(int) atomicFile.getBaseFile().length()];
            int totalRead = 0;
            // read() may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream ends.
            while (totalRead < buffer.length) {
                int read = fis.read(buffer, totalRead, buffer.length - totalRead);
                if (read < 0) break;
                totalRead += read;
            }
            String jsonStr = new String(buffer, 0, totalRead, StandardCharsets.UTF_8);
            // A whitespace-only file also loads as an empty state without an error.
            if (jsonStr.trim().isEmpty()) return;
            
            JSONObject root = new JSONObject(jsonStr);
            
            // Load Favorites
            JSONArray favsArr = root.optJSONArray("favorites");
            if (favsArr != null) {
                for (int i = 0; i < favsArr.length(); i++) {
                    JSONObject favObj = favsArr.optJSONObject(i);
                    if (favObj != null) {
                        Models.ContentRef ref = Models.ContentRef.fromJson(favObj);
                        // References with an empty id are skipped, so they never become favorites.
                        if (!ref.getId().isEmpty()) {
                            favorites.add(ref);
                        }
                    }
                }
            }
            
            // Load Channel Order
            JSONArray orderArr = root.optJSONArray("order");
            if (orderArr != null) {
                for (int i = 0; i < orderArr.length(); i++) {
                    String p = orderArr.optString(i, "");
                    if (!p.isEmpty()) {
                        channelOrder.add(p);
                    }
                }
            }
            
            // Load Preferred Sources
            JSONObject prefsObj = root.optJSONObject("preferredSources");
            if (prefsObj != null) {
                Iterator<String> keys = prefsObj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // optString gives the string form of non-string values and "" for missing
                    // ones, so every stored value is non-null.
                    preferredSources.put(k, prefsObj.optString(k, ""));
                }
            }
            
            // Load Last Channel
            JSONObject lastObj = root.optJSONObject("lastChannel");
            if (lastObj != null) {
                // Unlike favorites, the last channel is kept even if its id is empty.
                lastChannel = Models.ContentRef.fromJson(lastObj);
            }
            
            // Load Active Category
            activeCategory = root.optString("activeCategory", "");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to load channel state; marking unrecovered corruption", e);
            loadError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
    }
    
    /**
     * Core transaction payload generator. Saves file state via disk streams.
     */
    private void saveCandidate(Set<Models.ContentRef> candFav, List<String> candOrd, Map<String, String> candPref, Models.ContentRef candLast, String candCat) throws IOException {
        // Writes the complete state on every call, so every setter passes all five values, its own
        // candidate for one of them.
        JSONObject root = new JSONObject();
        try {
            // Favorites Export
            JSONArray favsArr = new JSONArray();
            for (Models.ContentRef ref : candFav) {
                favsArr.put(ref.toJson());
            }
            root.put("favorites", favsArr);
            
            // Sorted List Export
            JSONArray orderArr = new JSONArray();
            for (String p : candOrd) {
                orderArr.put(p);
            }
            root.put("order", orderArr);
            
            // Preferences Mapping Export
            JSONObject prefsObj = new JSONObject();
            for (Map.Entry<String, String> entry : candPref.entrySet()) {
                prefsObj.put(entry.getKey(), entry.getValue());
            }
            root.put("preferredSources", prefsObj);
            
            // Last channel and category
            if (candLast != null) {
                root.put("lastChannel", candLast.toJson());
            }
            root.put("activeCategory", candCat != null ? candCat : "");
            root.put("version", 1);
        } catch (Exception e) {
            throw new IOException("Failed to serialize channel state JSON", e);
        }
        
        byte[] buffer = root.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream fos = null;
        try {
            // startWrite writes to a new file and finishWrite replaces the old one. On an
            // IOException, failWrite drops the partial write so the previous contents stay
            // readable.
            fos = atomicFile.startWrite();
            fos.write(buffer);
            atomicFile.finishWrite(fos);
        } catch (IOException e) {
            if (fos != null) {
                atomicFile.failWrite(fos);
            }
            throw e;
        }
    }
}
