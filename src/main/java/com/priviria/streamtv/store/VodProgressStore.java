/*
 * Persists VOD watch progress as one JSON file in the app's files directory through AtomicFile,
 * mirrored in memory by a LinkedHashMap keyed by content path plus video id. Each mutation copies
 * the map into a candidate, writes the candidate to disk, and only then replaces the in-memory
 * map, so a failed write leaves memory matching the last good file. Listeners are copied while the
 * lock is held and notified after it is released. A failed load records loadError, which makes
 * every mutation throw until recoverCorruptedState(true) writes an empty file.
 */
package com.priviria.streamtv.store;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.priviria.streamtv.model.Models;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VodProgressStore {
    private static final String TAG = "VodProgressStore";
    private static final String FILE_NAME = "vod_progress.json";
    /**
     * Cap on stored records. When a save goes over it, the entries earliest in map order are
     * dropped first.
     */
    private static final int MAX_ENTRIES = 200;

    private static final Object S_LOCK = new Object();
    private static volatile VodProgressStore sInstance;

    public static VodProgressStore getInstance(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (S_LOCK) {
                if (sInstance == null) {
                    sInstance = new VodProgressStore(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public interface Listener {
        void onProgressChanged(
                @NonNull Models.ContentRef contentRef,
                @Nullable String videoId,
                @Nullable Models.VodProgress progress);
    }

    private final AtomicFile atomicFile;
    /**
     * Insertion order tracks save recency, because saveProgress re-inserts its key at the end.
     * updateMetadata and load do not change an entry's position.
     */
    private final Map<String, Models.VodProgress> progressMap = new LinkedHashMap<>();
    /**
     * Copy-on-write, so add, remove and iteration work without the store's lock.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set to true by loadInternal even when loading fails, so ensureLoaded does not retry after
     * the constructor's load.
     */
    private boolean loaded = false;
    @Nullable
    private String loadError = null;

    public VodProgressStore(@NonNull Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        atomicFile = new AtomicFile(file);
        loadInternal();
    }

    private static String makeKey(@Nullable Models.ContentRef contentRef, @Nullable String videoId) {
        String p = contentRef != null ? contentRef.toPath() : "";
        String v = videoId != null ? videoId : "";
        return p + "::" + v;
    }

    public synchronized boolean hasLoadError() {
        return loadError != null;
    }

    @Nullable
    public synchronized String getLoadErrorMessage() {
        return loadError;
    }

    /**
     * Passing false does nothing. The empty file is written first; if that write throws, both the
     * error and the in-memory records stay as they were.
     */
    public synchronized void recoverCorruptedState(boolean acknowledgedUserAction) throws IOException {
        if (acknowledgedUserAction) {
            saveCandidate(new LinkedHashMap<>());
            // Cleared only once the empty list is on disk.
            loadError = null;
            progressMap.clear();
        }
    }

    @Nullable
    public synchronized Models.VodProgress getProgress(@Nullable Models.ContentRef contentRef, @Nullable String videoId) {
        ensureLoaded();
        if (contentRef == null) return null;
        String key = makeKey(contentRef, videoId);
        return progressMap.get(key);
    }

    public void saveProgress(
            @Nullable Models.ContentRef contentRef,
            @Nullable String videoId,
            long positionMs,
            long durationMs) throws IOException {
        // Null metadata means every stored title, subtitle and image is kept.
        saveProgress(contentRef, videoId, positionMs, durationMs, null, null, null, null);
    }

    public void saveProgress(
            @Nullable Models.ContentRef contentRef,
            @Nullable String videoId,
            long positionMs,
            long durationMs,
            @Nullable String title,
            @Nullable String subtitle,
            @Nullable String thumbnailUrl,
            @Nullable String posterUrl) throws IOException {
        if (contentRef == null) return;
        Models.VodProgress noticedRecord;
        List<Listener> copyListeners;

        // All reads and writes happen under the lock. Listeners run after it is released, so a
        // listener can call back into the store.
        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();

            String key = makeKey(contentRef, videoId);
            Models.VodProgress existing = progressMap.get(key);

            // Preserve existing metadata if newer is null/empty
            String finalTitle = (title != null && !title.isEmpty()) ? title : (existing != null ? existing.getTitle() : null);
            String finalSubtitle = (subtitle != null && !subtitle.isEmpty()) ? subtitle : (existing != null ? existing.getSubtitle() : null);
            String finalThumb = (thumbnailUrl != null && !thumbnailUrl.isEmpty()) ? thumbnailUrl : (existing != null ? existing.getThumbnailUrl() : null);
            String finalPoster = (posterUrl != null && !posterUrl.isEmpty()) ? posterUrl : (existing != null ? existing.getPosterUrl() : null);

            // A null video id is stored as "", which matches the key makeKey builds for null.
            String vId = videoId != null ? videoId : "";
            // The update time is set to now; getAllRecentProgress and getLatestProgressForContent
            // sort and choose by it.
            Models.VodProgress record = new Models.VodProgress(
                    contentRef, vId, positionMs, durationMs, System.currentTimeMillis(),
                    finalTitle, finalSubtitle, finalThumb, finalPoster);

            Map<String, Models.VodProgress> candidate = new LinkedHashMap<>(progressMap);
            // Removing before putting moves the key to the end, making it the newest. A bare put
            // on an existing key would keep its old position.
            candidate.remove(key); // Move to end
            candidate.put(key, record);

            // Cap to MAX_ENTRIES, removing eldest
            while (candidate.size() > MAX_ENTRIES) {
                String eldest = candidate.keySet().iterator().next();
                candidate.remove(eldest);
            }

            // If this throws, progressMap is untouched, no listener is notified, and the
            // IOException reaches the caller.
            saveCandidate(candidate);
            progressMap.clear();
            progressMap.putAll(candidate);

            noticedRecord = record;
            copyListeners = new ArrayList<>(listeners);
        }

        // Listeners get the caller's videoId, which may be null, not the "" stored in the record.
        notifyListeners(copyListeners, contentRef, videoId, noticedRecord);
    }

    public void updateMetadata(
            @Nullable Models.ContentRef contentRef,
            @Nullable String videoId,
            @Nullable String title,
            @Nullable String subtitle,
            @Nullable String thumbnailUrl,
            @Nullable String posterUrl) throws IOException {
        if (contentRef == null) return;
        Models.VodProgress noticedRecord;
        List<Listener> copyListeners;

        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();

            String key = makeKey(contentRef, videoId);
            Models.VodProgress existing = progressMap.get(key);
            // No record exists, so nothing is written and no listener is called; metadata never
            // creates a record.
            if (existing == null) return;

            // Position, duration and update time are copied from the existing record, so a
            // metadata update changes neither the record's recency nor its place in the map.
            Models.VodProgress record = new Models.VodProgress(
                    existing.getContentRef(),
                    existing.getVideoId(),
                    existing.getPositionMs(),
                    existing.getDurationMs(),
                    existing.getUpdatedAtMs(),
                    title != null && !title.isEmpty() ? title : existing.getTitle(),
                    subtitle != null && !subtitle.isEmpty() ? subtitle : existing.getSubtitle(),
                    thumbnailUrl != null && !thumbnailUrl.isEmpty() ? thumbnailUrl : existing.getThumbnailUrl(),
                    posterUrl != null && !posterUrl.isEmpty() ? posterUrl : existing.getPosterUrl());

            Map<String, Models.VodProgress> candidate = new LinkedHashMap<>(progressMap);
            // Putting an existing key keeps its position in the LinkedHashMap.
            candidate.put(key, record);

            saveCandidate(candidate);
            progressMap.clear();
            progressMap.putAll(candidate);

            noticedRecord = record;
            copyListeners = new ArrayList<>(listeners);
        }

        notifyListeners(copyListeners, contentRef, videoId, noticedRecord);
    }

    public void clearProgress(@Nullable Models.ContentRef contentRef, @Nullable String videoId) throws IOException {
        if (contentRef == null) return;
        List<Listener> copyListeners;

        synchronized (this) {
            ensureLoaded();
            checkNoCorruption();

            String key = makeKey(contentRef, videoId);
            // An absent key returns without writing and without notifying.
            if (!progressMap.containsKey(key)) return;

            Map<String, Models.VodProgress> candidate = new LinkedHashMap<>(progressMap);
            candidate.remove(key);

            saveCandidate(candidate);
            progressMap.clear();
            progressMap.putAll(candidate);

            copyListeners = new ArrayList<>(listeners);
        }

        // A null progress tells listeners that the record was removed.
        notifyListeners(copyListeners, contentRef, videoId, null);
    }

    @NonNull
    public synchronized List<Models.VodProgress> getAllRecentProgress() {
        ensureLoaded();
        List<Models.VodProgress> list = new ArrayList<>();
        for (Models.VodProgress p : progressMap.values()) {
            // Only records that are started but not completed are listed; those at position 0 or
            // marked completed are skipped.
            if (p != null && !p.isCompleted() && p.getPositionMs() > 0) {
                list.add(p);
            }
        }
        // Sort descending by updated time
        Collections.sort(list, new Comparator<Models.VodProgress>() {
            @Override
            public int compare(Models.VodProgress o1, Models.VodProgress o2) {
                // Comparing o2 to o1 sorts the newest update first.
                return Long.compare(o2.getUpdatedAtMs(), o1.getUpdatedAtMs());
            }
        });
        // Cap to 25 items
        if (list.size() > 25) {
            // Copying the first 25 gives a list that does not depend on the longer one.
            list = new ArrayList<>(list.subList(0, 25));
        }
        return Collections.unmodifiableList(list);
    }

    @Nullable
    public synchronized Models.VodProgress getLatestProgressForContent(@Nullable Models.ContentRef contentRef) {
        ensureLoaded();
        if (contentRef == null) return null;

        // The trailing "::" keeps a path from matching keys of another path that merely begins
        // with the same text.
        String keyPrefix = contentRef.toPath() + "::";
        Models.VodProgress latest = null;

        for (Map.Entry<String, Models.VodProgress> entry : progressMap.entrySet()) {
            if (entry.getKey().startsWith(keyPrefix)) {
                Models.VodProgress p = entry.getValue();
                if (p != null && !p.isCompleted() && p.getPositionMs() > 0) {
                    // Strictly greater means that on equal times the entry found first in map
                    // order wins.
                    if (latest == null || p.getUpdatedAtMs() > latest.getUpdatedAtMs()) {
                        latest = p;
                    }
                }
            }
        }
        return latest;
    }

    public void addListener(@Nullable Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(@Nullable Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners(@Nullable List<Listener> snapshot, Models.ContentRef ref, String vid, Models.VodProgress p) {
        if (snapshot == null) return;
        for (Listener l : snapshot) {
            // Each listener's exception is caught and logged, so one failing listener neither
            // skips the others nor reaches the caller that saved.
            try {
                l.onProgressChanged(ref, vid, p);
            } catch (Exception e) {
                Log.e(TAG, "Listener error", e);
            }
        }
    }

    // --- Load and State Persistence Internal Helpers ---

    private void ensureLoaded() {
        if (!loaded) {
            loadInternal();
        }
    }

    private void checkNoCorruption() throws IOException {
        if (loadError != null) {
            throw new IOException("Cannot mutate VodProgressStore: unrecovered read corruption error (" + loadError + "). Explicit recovery required.");
        }
    }

    private synchronized void loadInternal() {
        // State is reset first and loaded is set before reading, so a failure still counts as
        // loaded and is not retried by ensureLoaded.
        progressMap.clear();
        loadError = null;
        loaded = true;

        // A missing file means an empty store, not an error.
        if (!atomicFile.getBaseFile().exists()) {
            return;
        }

        try (java.io.FileInputStream fis = atomicFile.openRead()) {
            // The buffer is sized from the file length and filled until full or end of stream. A
            // short read keeps only the bytes that arrived.
            byte[] bytes = new byte[(int) atomicFile.getBaseFile().length()];
            int offset = 0;
            while (offset < bytes.length) {
                int read = fis.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
            String jsonStr = new String(bytes, 0, offset, StandardCharsets.UTF_8);

            // A blank file is treated as an empty store rather than as corruption.
            if (jsonStr.trim().isEmpty()) {
                return;
            }

            JSONObject root = new JSONObject(jsonStr);
            // A missing "records" array gives an empty store. Elements that are not objects, and
            // those that fromJson returns as null, are skipped.
            JSONArray arr = root.optJSONArray("records");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject rObj = arr.optJSONObject(i);
                    if (rObj != null) {
                        Models.VodProgress p = Models.VodProgress.fromJson(rObj);
                        if (p != null) {
                            String key = makeKey(p.getContentRef(), p.getVideoId());
                            // When a key appears twice, the later record replaces the earlier one
                            // but keeps its position in map order.
                            progressMap.put(key, p);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a JSON parse error, ends up here. Records parsed before the
            // failure stay in the map and can be read, but mutations are refused until recovery.
            Log.e(TAG, "Failed to load vod progress; marking unrecovered corruption", e);
            // Falls back to the exception's class name, so loadError is non-null after every
            // failure.
            loadError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
    }

    private void saveCandidate(Map<String, Models.VodProgress> candidate) throws IOException {
        JSONObject root = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Models.VodProgress p : candidate.values()) {
                arr.put(p.toJson());
            }
            root.put("records", arr);
            root.put("version", 1);
        } catch (Exception e) {
            // Serialization errors are wrapped so that callers deal with IOException only.
            throw new IOException("Failed to serialize vod progress JSON", e);
        }

        byte[] payload = root.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream fos = null;
        try {
            // AtomicFile writes to a separate file and commits on finishWrite. failWrite discards
            // the partial write, leaving the previous file intact.
            fos = atomicFile.startWrite();
            fos.write(payload);
            atomicFile.finishWrite(fos);
        } catch (IOException e) {
            if (fos != null) {
                atomicFile.failWrite(fos);
            }
            throw e;
        }
    }
}
