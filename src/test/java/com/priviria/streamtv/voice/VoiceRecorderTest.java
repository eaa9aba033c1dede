/*
 * Gives Microphone.hears a pattern of tone and silence, runs VoiceRecorder, and inspects the WAV
 * it captures or the message it fails with. record turns the recorder's callbacks into a
 * CompletableFuture, so each test blocks until onCaptured or onFailed is called. samples strips
 * the 44-byte header, and peak scans a range of samples. Together they check the pre-roll before
 * speech, the end after trailing silence, short bursts, the gain on quiet speech, giving up, and
 * the header.
 */
package com.priviria.streamtv.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priviria.streamtv.start.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The recorder's speech detection on what the microphone hears, and the WAV it hands on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    private static final int BLOCK = 1600; // samples in 100 ms at 16 kHz

    /** onCaptured's WAV, or the onFailed message as a String. */
    private static Object record(int amplitude, int... spansMs) throws Exception {
        // spansMs alternates silence and speech lengths, starting with silence. So (1500, 600) is
        // 1.5 s quiet, then 0.6 s at the amplitude, and no spans means silence throughout.
        Microphone.hears(amplitude, spansMs);
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        // onLevel is ignored; only the final outcome matters.
        new VoiceRecorder(RuntimeEnvironment.getApplication()).start(new VoiceRecorder.Listener() {
            @Override
            public void onLevel(int peak, int elapsedMs) {
            }

            @Override
            public void onCaptured(byte[] wav, int durationMs) {
                outcome.complete(wav);
            }

            @Override
            public void onFailed(String message) {
                outcome.complete(message);
            }
        });
        // 25 s bounds the wait, so a recorder that never calls back fails the test instead of
        // hanging it.
        return outcome.get(25, TimeUnit.SECONDS);
    }

    private static short[] samples(byte[] wav) {
        // Skips the 44-byte header and reads the rest as little-endian 16-bit samples.
        short[] out = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    private static int peak(short[] samples, int from, int to) {
        int peak = 0;
        for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(samples[i]));
        return peak;
    }

    @Test
    public void speechIsKeptWithItsPreRollUntilTrailingSilenceAndRaisedToTheTarget() throws Exception {
        // 1.5 s of silence, 0.6 s of quiet speech, then silence.
        short[] audio = samples((byte[]) record(1000, 1500, 600));

        // 8 blocks before the speech, the speech, then about 1.5 s of silence.
        assertEquals(0, peak(audio, 0, 8 * BLOCK));
        // Speech starts at 1.5 s, input block 15, but shows up at output block 8. So the 8 blocks,
        // 0.8 s, of silence before it are kept.
        assertTrue(peak(audio, 8 * BLOCK, 9 * BLOCK) > 0);
        // The 0.6 s of speech fills blocks 8 to 13, and everything from block 14 on is silence.
        assertEquals(0, peak(audio, 14 * BLOCK, audio.length));
        // 8 + 6 blocks plus about 15 blocks of trailing silence makes about 29. The range of 28 to
        // 33 allows for timing.
        assertTrue(audio.length / BLOCK + " blocks", audio.length >= 28 * BLOCK && audio.length <= 33 * BLOCK);
        // A peak of 1000 is raised by the largest gain, 8.
        assertEquals(8000, peak(audio, 0, audio.length), 8);
    }

    @Test
    public void aBurstShorterThanMinimumSpeechDoesNotEndTheCapture() throws Exception {
        // 0.2 s of speech, 2 s of silence, 0.8 s of speech, then silence.
        short[] audio = samples((byte[]) record(8000, 0, 200, 2000, 800));

        // The 0.2 s burst at the very start is kept in the output.
        assertTrue(peak(audio, 0, 2 * BLOCK) > 0);
        // The later speech starts at 2.2 s, block 22, and is in the same capture, so the 2 s gap
        // did not end it.
        assertTrue(peak(audio, 22 * BLOCK, 30 * BLOCK) > 0);
        // 0.2 + 2 + 0.8 s is 30 blocks, and about 15 blocks of trailing silence bring it to
        // roughly 45, checked as 44 to 49.
        assertTrue(audio.length / BLOCK + " blocks", audio.length >= 44 * BLOCK && audio.length <= 49 * BLOCK);
    }

    @Test
    public void withNobodySpeakingItGivesUp() throws Exception {
        // Silence throughout ends in onFailed with this message, so record returns a String here.
        assertEquals("Nao ouvi nada. Tente de novo.", record(8000));
    }

    @Test
    public void wavHeaderDescribes16kMono16BitPcm() throws Exception {
        // Half a second of sound from the start is enough to get a capture whose header can be
        // read.
        byte[] wav = (byte[]) record(8000, 0, 400);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);

        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size at offset 4 counts everything after that field, which is the length minus
        // 8. The data size at offset 40 is the length minus the 44-byte header.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertArrayEquals(new short[] {1, 1}, new short[] {header.getShort(20), header.getShort(22)});
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertArrayEquals(new short[] {2, 16}, new short[] {header.getShort(32), header.getShort(34)});
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(wav.length - 44, header.getInt(40));
    }
}
