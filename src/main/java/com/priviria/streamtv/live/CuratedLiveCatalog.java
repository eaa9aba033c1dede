/*
 * Holds a de-duplicated, ordered list of live channel entries together with the add-on fingerprint
 * and scan time they came from, and round-trips it through JSON. The constructor runs every entry
 * list through normalize, which drops incomplete entries, keeps the first entry per canonical key,
 * sorts by group priority then channel name, and renumbers channels from 1. getChannels and
 * getGroups derive read-only views from that ordered list. fromJson rejects payloads with another
 * version or no completed flag, skips entries it cannot read, and normalizes again through the
 * constructor.
 */
package com.priviria.streamtv.live;

import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CuratedLiveCatalog {

    /**
     * fromJson returns null for any stored catalog whose version differs from this value, so
     * changing it discards every previously saved catalog.
     */
    private static final int VERSION = 2;

    private final String addonFingerprint;
    private final long scannedAtMs;
    private final List<Entry> entries;

    public CuratedLiveCatalog(String addonFingerprint, long scannedAtMs, List<Entry> entries) {
        // A null fingerprint is kept as the empty string, which is also what fromJson substitutes
        // when the field is absent.
        this.addonFingerprint = addonFingerprint != null ? addonFingerprint : "";
        this.scannedAtMs = scannedAtMs;
        // Normalization happens only here, so the stored list is already filtered, sorted and
        // renumbered when any getter reads it.
        this.entries = Collections.unmodifiableList(normalize(entries));
    }

    public String getAddonFingerprint() {
        return addonFingerprint;
    }

    public long getScannedAtMs() {
        return scannedAtMs;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public List<Models.Channel> getChannels() {
        List<Models.Channel> channels = new ArrayList<>();
        for (Entry entry : entries) {
            channels.add(entry.channel);
        }
        return Collections.unmodifiableList(channels);
    }

    /**
     * Labels appear in order of first occurrence; because entries are sorted by group priority,
     * this is also priority order, and the contains check removes repeats.
     */
    public List<String> getGroups() {
        List<String> groups = new ArrayList<>();
        for (Entry entry : entries) {
            String label = entry.group.getLabel();
            if (!groups.contains(label)) {
                groups.add(label);
            }
        }
        return Collections.unmodifiableList(groups);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", VERSION);
        // Always written as true; fromJson treats a missing or false flag as an unfinished catalog
        // and returns null.
        root.put("completed", true);
        root.put("fingerprint", addonFingerprint);
        root.put("scannedAtMs", scannedAtMs);
        JSONArray items = new JSONArray();
        for (Entry entry : entries) {
            items.put(entry.toJson());
        }
        root.put("entries", items);
        return root;
    }

    public static CuratedLiveCatalog fromJson(JSONObject root) {
        // Invalid or outdated input yields null rather than an exception, so callers must handle a
        // null catalog.
        if (root == null
                || root.optInt("version", -1) != VERSION
                || !root.optBoolean("completed", false)) {
            return null;
        }
        JSONArray items = root.optJSONArray("entries");
        if (items == null) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // optJSONObject gives null for non-object elements, and Entry.fromJson returns null
            // for those and for unreadable entries, so they are skipped.
            Entry entry = Entry.fromJson(items.optJSONObject(i));
            if (entry != null) {
                entries.add(entry);
            }
        }
        return new CuratedLiveCatalog(
                root.optString("fingerprint", ""),
                root.optLong("scannedAtMs", 0L),
                entries);
    }

    private static List<Entry> normalize(List<Entry> raw) {
        Map<String, Entry> unique = new LinkedHashMap<>();
        if (raw != null) {
            for (Entry entry : raw) {
                if (entry == null
                        || entry.channel == null
                        || entry.group == null
                        || entry.canonicalKey == null
                        || entry.canonicalKey.isEmpty()) {
                    continue;
                }
                // The first entry for a key wins; later ones with the same key are dropped even if
                // their group or channel differs.
                if (!unique.containsKey(entry.canonicalKey)) {
                    unique.put(entry.canonicalKey, entry);
                }
            }
        }

        List<Entry> ordered = new ArrayList<>(unique.values());
        Collections.sort(ordered, new Comparator<Entry>() {
            @Override
            public int compare(Entry left, Entry right) {
                // Lower priority values sort first; ties fall back to a case-insensitive name
                // comparison, so "abc" precedes "BBC" within one group.
                int group = Integer.compare(left.group.getPriority(), right.group.getPriority());
                return group != 0
                        ? group
                        : left.channel.getName().compareToIgnoreCase(right.channel.getName());
            }
        });

        List<Entry> renumbered = new ArrayList<>();
        for (int i = 0; i < ordered.size(); i++) {
            Entry entry = ordered.get(i);
            Models.Channel channel = entry.channel.withLocalNumber(i + 1);
            List<String> category = Collections.singletonList(entry.group.getLabel());
            // The rebuilt channel takes the group label as its only category and position i + 1 as
            // its number, e.g. the third sorted entry becomes channel 3.
            Models.Channel renumberedChannel = new Models.Channel(
                    channel.getContentRef(),
                    channel.getName(),
                    channel.getLogoUrl(),
                    category,
                    i + 1,
                    channel.getPreferredSourceId());
            renumbered.add(new Entry(renumberedChannel, entry.group, entry.canonicalKey));
        }
        return renumbered;
    }

    public static final class Entry {
        private final Models.Channel channel;
        private final LiveChannelGroup group;
        private final String canonicalKey;

        public Entry(Models.Channel channel, LiveChannelGroup group, String canonicalKey) {
            this.channel = channel;
            this.group = group;
            this.canonicalKey = canonicalKey;
        }

        public Models.Channel getChannel() {
            return channel;
        }

        public LiveChannelGroup getGroup() {
            return group;
        }

        public String getCanonicalKey() {
            return canonicalKey;
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("channel", channel.toJson());
            // The group is stored by enum constant name and read back with valueOf, so renaming a
            // LiveChannelGroup constant makes stored entries unreadable.
            object.put("group", group.name());
            object.put("key", canonicalKey);
            return object;
        }

        static Entry fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            Models.Channel channel = Models.Channel.fromJson(object.optJSONObject("channel"));
            String key = object.optString("key", "");
            try {
                // valueOf throws IllegalArgumentException for an empty or unknown name, which is
                // caught to return null instead.
                LiveChannelGroup group = LiveChannelGroup.valueOf(object.optString("group", ""));
                return channel == null || key.isEmpty() ? null : new Entry(channel, group, key);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }
}
