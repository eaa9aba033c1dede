package com.priviria.streamtv.start;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device's microphone, which Robolectric lacks: what each AudioRecord hears, fed through
 * Robolectric's audio-record source. It hears silence and a 440 Hz tone in turns (a tone loud
 * enough counts as speech to the app) and then silence, and, as a microphone does, delivers the
 * samples in step with real time: a read returns once its samples have been "heard".
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final int rate;
    private final int amplitude;
    private final int[] spansMs;
    private long startedAt;
    private long position;

    private Microphone(int rate, int amplitude, int[] spansMs) {
        this.rate = rate;
        this.amplitude = amplitude;
        this.spansMs = spansMs;
    }

    /**
     * Each AudioRecord opened from now on hears spansMs in turns, silence first (ms of silence,
     * ms of tone at the given peak amplitude, ms of silence, ...), then silence.
     */
    public static void hears(int amplitude, int... spansMs) {
        Map<AudioRecord, Microphone> open = Collections.synchronizedMap(new WeakHashMap<>());
        // Robolectric asks for the source on every read, so each record keeps its own.
        ShadowAudioRecord.setSourceProvider(record -> open.computeIfAbsent(record,
                r -> new Microphone(r.getSampleRate(), amplitude, spansMs)));
    }

    @Override
    public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        if (startedAt == 0) startedAt = System.nanoTime();
        long dueNanos = startedAt + (position + size) * 1_000_000_000L / rate;
        long waitMs = (dueNanos - System.nanoTime()) / 1_000_000L;
        if (waitMs > 0) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        for (int i = 0; i < size; i++, position++) {
            buffer[offset + i] = toneAt(position * 1000 / rate)
                    ? (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * position / rate)) : 0;
        }
        return size;
    }

    private boolean toneAt(long ms) {
        long end = 0;
        for (int i = 0; i < spansMs.length; i++) {
            end += spansMs[i];
            if (ms < end) return i % 2 == 1;
        }
        return false;
    }
}
