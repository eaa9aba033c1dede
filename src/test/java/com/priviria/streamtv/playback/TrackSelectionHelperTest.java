/*
 * Tests TrackSelectionHelper against a minimal Media3 player that holds only tracks and track
 * selection parameters. The helper's lists of audio and subtitle entries are checked for label,
 * order and which entry is marked selected. Choosing an entry goes through selectTrack, which sets
 * new parameters on the player. The test then reads them back to see which track types are
 * disabled and which overrides are set. Both tests share one set of tracks: two audio groups and
 * one subtitle group.
 */
package com.priviria.streamtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The track picker's entries and what choosing one asks of the player. */
@RunWith(RobolectricTestRunner.class)
public class TrackSelectionHelperTest {

    /** A player that only holds tracks and track selection parameters. */
    private static final class TracksPlayer extends SimpleBasePlayer {
        /**
         * Replaced, never mutated, whenever the parameters change; SimpleBasePlayer reads it
         * through getState.
         */
        private State state;

        TracksPlayer(Tracks tracks) {
            // Bound to the main looper, which Robolectric runs on the test thread.
            super(Looper.getMainLooper());
            // Every command is available, so calls that check available commands go through. The
            // playlist has a single item that carries the tracks.
            state = new State.Builder()
                    .setAvailableCommands(new Player.Commands.Builder().addAllCommands().build())
                    .setPlaylist(ImmutableList.of(new MediaItemData.Builder("item").setTracks(tracks).build()))
                    .build();
        }

        @Override
        protected State getState() {
            return state;
        }

        @Override
        protected ListenableFuture<?> handleSetTrackSelectionParameters(TrackSelectionParameters parameters) {
            // Stores the parameters and returns an already completed future. The next
            // getTrackSelectionParameters call therefore sees the change at once.
            state = state.buildUpon().setTrackSelectionParameters(parameters).build();
            return Futures.immediateVoidFuture();
        }
    }

    private static Format format(String mime, String label, String language) {
        return new Format.Builder().setSampleMimeType(mime).setLabel(label).setLanguage(language).build();
    }

    /**
     * Every track is marked as handled, with its selection taken from the array. The false is the
     * group's adaptive flag.
     */
    private static Tracks.Group group(boolean[] selected, Format... formats) {
        int[] support = new int[formats.length];
        java.util.Arrays.fill(support, C.FORMAT_HANDLED);
        return new Tracks.Group(new TrackGroup(formats), false, support, selected);
    }

    private static List<String> labels(List<TrackSelectionHelper.TrackItem> items) {
        List<String> labels = new ArrayList<>();
        // A " *" marks the selected entry, so one list assertion checks both labels and selection.
        for (TrackSelectionHelper.TrackItem item : items) labels.add(item.getLabel() + (item.isSelected() ? " *" : ""));
        return labels;
    }

    /**
     * Group 1 is AAC audio: a labelled Portuguese track (selected), an English track with no
     * label, and a track with neither label nor language. Group 2 is a single AC3 track. Group 3
     * holds two VTT subtitles, neither selected.
     */
    private final Tracks tracks = new Tracks(ImmutableList.of(
            group(new boolean[] {true, false, false},
                    format(MimeTypes.AUDIO_AAC, "Português (Dublado)", "pt"),
                    format(MimeTypes.AUDIO_AAC, null, "en"),
                    format(MimeTypes.AUDIO_AAC, null, null)),
            group(new boolean[] {false}, format(MimeTypes.AUDIO_AC3, null, null)),
            group(new boolean[] {false, false},
                    format(MimeTypes.TEXT_VTT, "pt", "por"),
                    format(MimeTypes.TEXT_VTT, null, "es"))));

    @Test
    public void entriesAreLabelledByNameThenLanguageThenNumberAndSubtitlesStartWithOff() {
        TracksPlayer player = new TracksPlayer(tracks);
        // A label is used as it stands. Without one, the language name is followed by its code.
        // Without either, "Áudio #n" is used, where n counts from 1 within the track's own group,
        // so the AC3 track is "#1" again.
        assertEquals(List.of("Português (Dublado) *", "Inglês (en)", "Áudio #3", "Áudio #1"),
                labels(TrackSelectionHelper.getAudioTracks(player)));
        // The off entry always comes first and is marked selected when no subtitle is. The "pt"
        // label is shown as it is, even though its language is "por".
        assertEquals(List.of("Desativar legendas *", "pt", "Espanhol (es)"),
                labels(TrackSelectionHelper.getSubtitleTracks(player)));

        Tracks withSubtitle = new Tracks(ImmutableList.of(group(new boolean[] {false, true},
                format(MimeTypes.TEXT_VTT, "pt", "por"), format(MimeTypes.TEXT_VTT, null, "es"))));
        // Once a subtitle is selected, the off entry is no longer marked.
        assertEquals(List.of("Desativar legendas", "pt", "Espanhol (es) *"),
                labels(TrackSelectionHelper.getSubtitleTracks(new TracksPlayer(withSubtitle))));
        // A null player yields an empty list.
        assertTrue(TrackSelectionHelper.getAudioTracks(null).isEmpty());
    }

    @Test
    public void offDisablesSubtitlesAChoiceEnablesThemAgainAndAudioLeavesThemAlone() {
        TracksPlayer player = new TracksPlayer(tracks);
        List<TrackSelectionHelper.TrackItem> subtitles = TrackSelectionHelper.getSubtitleTracks(player);
        List<TrackSelectionHelper.TrackItem> audio = TrackSelectionHelper.getAudioTracks(player);

        // Index 2 is "Espanhol (es)", because the off entry shifts the list by one. The override
        // holds its index within the group, 1.
        TrackSelectionHelper.selectTrack(player, subtitles.get(2));
        TrackSelectionParameters chosen = player.getTrackSelectionParameters();
        assertFalse(chosen.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals(ImmutableList.of(1), chosen.overrides.get(subtitles.get(2).getGroup()).trackIndices);

        // Choosing the off entry disables the text track type.
        TrackSelectionHelper.selectTrack(player, subtitles.get(0));
        TrackSelectionParameters off = player.getTrackSelectionParameters();
        assertTrue(off.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue("the old choice is forgotten", off.overrides.isEmpty());

        // audio.get(1) is English. Choosing audio leaves text disabled and sets an override on the
        // first group's track 1.
        TrackSelectionHelper.selectTrack(player, audio.get(1));
        TrackSelectionParameters english = player.getTrackSelectionParameters();
        assertTrue(english.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals(ImmutableList.of(1), english.overrides.get(audio.get(1).getGroup()).trackIndices);
        // audio.get(3) is the AC3 track in the second group. Only one override remains afterwards.
        TrackSelectionHelper.selectTrack(player, audio.get(3));
        assertEquals(1, player.getTrackSelectionParameters().overrides.size());
    }
}
