/*
 * Reads the audio and subtitle tracks a Media3 Player currently exposes into TrackItem lists for a
 * picker, and applies a chosen item back as track selection parameters. Each item keeps its
 * TrackGroup and index within that group, which selectTrack turns into a TrackSelectionOverride
 * for that exact track. The subtitle list starts with a synthetic "off" item that disables the
 * text track type. Labels come from the format label, else the language name shown in Brazilian
 * Portuguese, else a numbered fallback such as "Legenda #2".
 */
package com.priviria.streamtv.playback;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Queries, maps, and toggles audio and subtitle tracks
 * of a Media3 Player instance.
 */
public final class TrackSelectionHelper {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TrackSelectionHelper() {
    }

    /**
     * Represents a selectable track item.
     */
    public static final class TrackItem {
        private final int type; // C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT
        /**
         * Null for the synthetic subtitle-off item.
         */
        private final TrackGroup group;
        /**
         * Position within the group, used as the override's track index; -1 for the off item.
         */
        private final int trackIndex;
        private final String label;
        private final String language;
        /**
         * Selection state at the moment the list was built; it does not follow later changes in
         * the player.
         */
        private final boolean selected;
        private final boolean isOffOption;

        public TrackItem(int type, TrackGroup group, int trackIndex, String label, String language, boolean selected, boolean isOffOption) {
            this.type = type;
            this.group = group;
            this.trackIndex = trackIndex;
            this.label = label;
            this.language = language;
            this.selected = selected;
            this.isOffOption = isOffOption;
        }

        public int getType() {
            return type;
        }

        public TrackGroup getGroup() {
            return group;
        }

        public int getTrackIndex() {
            return trackIndex;
        }

        public String getLabel() {
            return label;
        }

        public String getLanguage() {
            return language;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isOffOption() {
            return isOffOption;
        }
    }

    /**
     * Parses audio tracks from the given player.
     */
    public static List<TrackItem> getAudioTracks(Player player) {
        // A null player yields an empty immutable list instead of throwing.
        if (player == null) {
            return Collections.emptyList();
        }
        Tracks tracks = player.getCurrentTracks();
        List<TrackItem> items = new ArrayList<>();

        // Every track of every audio group becomes an item, in the player's order. Numbering
        // restarts at 1 for each group, so two unlabeled groups each produce "Áudio #1".
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                boolean selected = group.isTrackSelected(i);
                String label = buildTrackLabel(format, i + 1, "Áudio");
                items.add(new TrackItem(C.TRACK_TYPE_AUDIO, trackGroup, i, label, format.language, selected, false));
            }
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Parses subtitle/text tracks from the given player.
     * Includes an "Off" option at the very top.
     */
    public static List<TrackItem> getSubtitleTracks(Player player) {
        if (player == null) {
            return Collections.emptyList();
        }
        Tracks tracks = player.getCurrentTracks();
        List<TrackItem> items = new ArrayList<>();
        boolean anySelected = false;

        // Real tracks are collected separately so the off item, whose selected state depends on
        // all of them, can be placed first.
        List<TrackItem> realTracks = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                boolean selected = group.isTrackSelected(i);
                if (selected) {
                    anySelected = true;
                }
                String label = buildTrackLabel(format, i + 1, "Legenda");
                realTracks.add(new TrackItem(C.TRACK_TYPE_TEXT, trackGroup, i, label, format.language, selected, false));
            }
        }

        // Add "Off" option
        items.add(new TrackItem(C.TRACK_TYPE_TEXT, null, -1, "Desativar legendas", null, !anySelected, true));
        // The off item shows as selected only when no text track is selected.
        items.addAll(realTracks);

        return Collections.unmodifiableList(items);
    }

    /**
     * Applies the chosen track selection to the provided player.
     */
    public static void selectTrack(Player player, TrackItem item) {
        // For subtitles, the off item or any item without a group disables the text track type and
        // clears text overrides. Otherwise text is re-enabled, earlier text overrides are cleared
        // and the chosen track is forced. Audio items without a group, and items of other types,
        // change nothing.
        if (item.getType() == C.TRACK_TYPE_TEXT) {
            if (item.isOffOption() || item.getGroup() == null) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .build());
            } else {
                // Re-enabling the text type is needed because choosing Off earlier disabled it;
                // without this step a subtitle picked after Off would stay hidden.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setOverrideForType(new TrackSelectionOverride(item.getGroup(), item.getTrackIndex()))
                    .build());
            }
        } else if (item.getType() == C.TRACK_TYPE_AUDIO && item.getGroup() != null) {
            // Audio is never disabled here, so only the previous audio override is replaced.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(new TrackSelectionOverride(item.getGroup(), item.getTrackIndex()))
                .build());
        }
    }

    /**
     * For example, language "en" with no label gives "Inglês (en)".
     */
    private static String buildTrackLabel(Format format, int defaultIndex, String prefix) {
        if (format.label != null && !format.label.trim().isEmpty()) {
            return format.label;
        }
        if (format.language != null && !format.language.trim().isEmpty()) {
            Locale locale = new Locale(format.language);
            String display = locale.getDisplayLanguage(new Locale("pt", "BR"));
            if (display != null && !display.trim().isEmpty() && !display.equalsIgnoreCase(format.language)) {
                return capitalize(display) + " (" + format.language + ")";
            }
            // When the Portuguese name just repeats the code, the name in the default locale is
            // used instead, capitalized.
            return capitalize(locale.getDisplayLanguage());
        }
        // Without a label or language the result is the prefix and the 1-based position, e.g.
        // "Áudio #2".
        return prefix + " #" + defaultIndex;
    }

    private static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        // Only the first character is uppercased; null or empty text is returned unchanged.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
