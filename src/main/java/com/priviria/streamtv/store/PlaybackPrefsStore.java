/*
 * Holds three playback preferences (maximum quality, preferred language and auto-select) in memory
 * and persists them as one JSON object through AtomicFile in the app's files directory. The
 * constructor sets defaults, then reads the file once. Each setter writes the full candidate state
 * to disk first and changes the field and notifies listeners only after the write succeeds, so
 * memory and file stay in step when a write fails. The cycle methods step through fixed orders by
 * way of the setters.
 */
package com.priviria.streamtv.store;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import com.priviria.streamtv.playback.SourceRanker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Persistent global playback quality, language, and auto-select user preferences.
 * Backed by atomic JSON file storage under context.filesDir.
 */
public final class PlaybackPrefsStore {

    private static final String TAG = "PlaybackPrefsStore";
    private static final String FILE_NAME = "playback_prefs.json";

    public interface Listener {
        void onPrefsChanged(PlaybackPrefsStore prefs);
    }

    /**
     * The field is volatile so that double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile PlaybackPrefsStore sInstance;
    private static final Object S_LOCK = new Object();

    private final AtomicFile atomicFile;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private SourceRanker.MaxQuality maxQuality;
    private SourceRanker.PreferredLanguage language;
    private boolean autoSelect;

    /**
     * The constructor already calls loadInternal, which sets this flag first. ensureLoaded
     * therefore finds it true and does nothing.
     */
    private boolean loaded;

    public PlaybackPrefsStore(Context context) {
        // These defaults remain whenever the file is missing, empty or unreadable.
        this.maxQuality = SourceRanker.MaxQuality.Q1080;
        this.language = SourceRanker.PreferredLanguage.DUBBED;
        this.autoSelect = true;
        this.loaded = false;

        File file = new File(context.getFilesDir(), FILE_NAME);
        this.atomicFile = new AtomicFile(file);
        loadInternal();
    }

    public static PlaybackPrefsStore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (S_LOCK) {
                if (sInstance == null) {
                    // The application context is kept so that the singleton does not hold on to an
                    // activity.
                    sInstance = new PlaybackPrefsStore(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public synchronized SourceRanker.MaxQuality getMaxQuality() {
        ensureLoaded();
        return maxQuality;
    }

    public synchronized SourceRanker.PreferredLanguage getPreferredLanguage() {
        ensureLoaded();
        return language;
    }

    public synchronized boolean isAutoSelect() {
        ensureLoaded();
        return autoSelect;
    }

    public void setMaxQuality(SourceRanker.MaxQuality quality) {
        if (quality == null) return;
        List<Listener> toNotify = null;
        synchronized (this) {
            ensureLoaded();
            // If the value is unchanged, the method returns inside the lock with no disk write and
            // no notification.
            if (this.maxQuality == quality) return;
            try {
                // The value is saved before it is assigned. If the save throws, the field keeps
                // its old value and no listener is called.
                saveCandidate(quality, language, autoSelect);
                this.maxQuality = quality;
                // Listeners are copied under the lock and called after it is released. Because of
                // that, a listener on another thread can call back into the store without waiting
                // on this call.
                toNotify = new ArrayList<>(listeners);
            } catch (IOException e) {
                Log.e(TAG, "Failed to persist maxQuality preference", e);
            }
        }
        if (toNotify != null) {
            notifyListeners(toNotify);
        }
    }

    public void setPreferredLanguage(SourceRanker.PreferredLanguage lang) {
        if (lang == null) return;
        List<Listener> toNotify = null;
        synchronized (this) {
            ensureLoaded();
            if (this.language == lang) return;
            try {
                saveCandidate(maxQuality, lang, autoSelect);
                this.language = lang;
                toNotify = new ArrayList<>(listeners);
            } catch (IOException e) {
                Log.e(TAG, "Failed to persist language preference", e);
            }
        }
        if (toNotify != null) {
            notifyListeners(toNotify);
        }
    }

    public void setAutoSelect(boolean autoSelect) {
        List<Listener> toNotify = null;
        synchronized (this) {
            ensureLoaded();
            if (this.autoSelect == autoSelect) return;
            try {
                // The parameter shadows the field, so the new value is what gets saved. The field
                // is updated only after the write succeeds.
                saveCandidate(maxQuality, language, autoSelect);
                this.autoSelect = autoSelect;
                toNotify = new ArrayList<>(listeners);
            } catch (IOException e) {
                Log.e(TAG, "Failed to persist autoSelect preference", e);
            }
        }
        if (toNotify != null) {
            notifyListeners(toNotify);
        }
    }

    /**
     * The order is Q1080 → Q720 → AUTO → Q2160 → Q1080, and any other value goes to Q1080. This
     * method holds the monitor while setMaxQuality runs, so listeners are called with the lock
     * still held. next is returned even if saving failed.
     */
    public synchronized SourceRanker.MaxQuality cycleMaxQuality() {
        ensureLoaded();
        SourceRanker.MaxQuality next;
        switch (maxQuality) {
            case Q1080:
                next = SourceRanker.MaxQuality.Q720;
                break;
            case Q720:
                next = SourceRanker.MaxQuality.AUTO;
                break;
            case AUTO:
                next = SourceRanker.MaxQuality.Q2160;
                break;
            case Q2160:
            default:
                next = SourceRanker.MaxQuality.Q1080;
                break;
        }
        setMaxQuality(next);
        return next;
    }

    /**
     * The order is DUBBED → ORIGINAL → ANY → DUBBED. Like the other cycle methods, it returns next
     * whether or not the save succeeded.
     */
    public synchronized SourceRanker.PreferredLanguage cyclePreferredLanguage() {
        ensureLoaded();
        SourceRanker.PreferredLanguage next;
        switch (language) {
            case DUBBED:
                next = SourceRanker.PreferredLanguage.ORIGINAL;
                break;
            case ORIGINAL:
                next = SourceRanker.PreferredLanguage.ANY;
                break;
            case ANY:
            default:
                next = SourceRanker.PreferredLanguage.DUBBED;
                break;
        }
        setPreferredLanguage(next);
        return next;
    }

    public synchronized boolean toggleAutoSelect() {
        ensureLoaded();
        boolean next = !autoSelect;
        setAutoSelect(next);
        return next;
    }

    public void addListener(Listener l) {
        // Adding the same listener twice has no effect, so it is notified at most once per change.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        if (l != null) listeners.remove(l);
    }

    private void notifyListeners(List<Listener> snapshot) {
        if (snapshot == null) return;
        for (Listener l : snapshot) {
            try {
                l.onPrefsChanged(this);
            } catch (Exception e) {
                Log.e(TAG, "Error in PlaybackPrefsStore listener", e);
            }
        }
    }

    private void ensureLoaded() {
        if (!loaded) {
            loadInternal();
        }
    }

    private synchronized void loadInternal() {
        loaded = true;
        if (!atomicFile.getBaseFile().exists()) {
            return;
        }
        try (FileInputStream fis = atomicFile.openRead()) {
            // The buffer is sized from the base file's length. The loop stops early at end of
            // stream, and only the bytes actually read are decoded.
            byte[] bytes = new byte[(int) atomicFile.getBaseFile().length()];
            int read = 0;
            while (read < bytes.length) {
                int r = fis.read(bytes, read, bytes.length - read);
                if (r < 0) break;
                read += r;
            }
            String jsonStr = new String(bytes, 0, read, StandardCharsets.UTF_8);
            if (jsonStr.trim().isEmpty()) {
                return;
            }
            JSONObject root = new JSONObject(jsonStr);
            // saveCandidate writes enum name() values, which are read back through fromString. A
            // missing key falls back to the strings "1080" and "DUBBED", and a missing autoSelect
            // to true.
            this.maxQuality = SourceRanker.MaxQuality.fromString(root.optString("maxQuality", "1080"));
            this.language = SourceRanker.PreferredLanguage.fromString(root.optString("language", "DUBBED"));
            this.autoSelect = root.optBoolean("autoSelect", true);
        } catch (Exception e) {
            // Any read or parse error keeps whatever values the fields already hold. During
            // construction those are the defaults.
            Log.e(TAG, "Failed to read playback prefs JSON, keeping defaults", e);
        }
    }

    private void saveCandidate(SourceRanker.MaxQuality candidateQuality,
                               SourceRanker.PreferredLanguage candidateLang,
                               boolean candidateAuto) throws IOException {
        JSONObject root = new JSONObject();
        try {
            root.put("maxQuality", candidateQuality.name());
            root.put("language", candidateLang.name());
            root.put("autoSelect", candidateAuto);
            // The version field is written but never read by loadInternal.
            root.put("version", 1);
        } catch (Exception e) {
            throw new IOException("Failed to serialize playback prefs JSON", e);
        }
        byte[] payload = root.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream fos = null;
        try {
            fos = atomicFile.startWrite();
            fos.write(payload);
            atomicFile.finishWrite(fos);
        } catch (IOException e) {
            if (fos != null) {
                // failWrite discards the partial write, so the previous file stays readable. The
                // exception is rethrown so the setter leaves its field unchanged.
                atomicFile.failWrite(fos);
            }
            throw e;
        }
    }
}
