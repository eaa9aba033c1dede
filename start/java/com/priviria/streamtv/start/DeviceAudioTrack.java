/*
 * Paces audio playback in device time. play starts a clock, and both pause and every head-position
 * read add the frames elapsed since then. flush resets the count, and native timestamps always
 * fail.
 */
package com.priviria.streamtv.start;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output. Robolectric's AudioTrack counts every written frame as played at
 * once, so a player whose clock is the audio position would run through a title as fast as it
 * decodes. Here the play head moves at the track's sample rate with the device clock (the one
 * the main looper runs on), only while playing and never past what was written; a device
 * without audio timestamps makes the player read the head position.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    /**
     * Frames counted as played, never more than the base track reports as written.
     */
    private long playedFrames;
    /**
     * The uptime when play began or the count last advanced; -1 while paused, so no time accrues.
     */
    private long sinceMs = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        sinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        advance();
        sinceMs = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
    }

    @Implementation
    protected int native_get_timestamp(long[] longArray) {
        return AudioTrack.ERROR;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) playedFrames;
    }

    private void advance() {
        long written = super.getPlaybackHeadPosition();
        if (sinceMs >= 0) {
            long now = SystemClock.uptimeMillis();
            // Example: 500 ms at 48000 Hz adds 24000 frames.
            playedFrames += (now - sinceMs) * track.getSampleRate() / 1000;
            sinceMs = now;
        }
        // Capping at what was written makes the head wait for data when decoding falls behind.
        playedFrames = Math.min(playedFrames, written);
    }
}
