/*
 * Calls GroqStt's static transcribe and translate over HTTPS with a hand-built WAV and checks
 * success and failure. transcribe returns a Result that holds text on success. On failure its
 * error holds either an HTTP status with the response body or a local message. translate returns a
 * string, which is empty when it fails.
 */
package com.priviria.streamtv.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** GroqStt against the speech service's stand-in at the service's own https address. */
@RunWith(RobolectricTestRunner.class)
public class GroqSttTest {

    private static final String KEY = "stand-in-key";

    /** A WAV header and 0.1 s of silence, as VoiceRecorder hands it on. */
    private static byte[] wav() {
        // 44 header bytes plus 3200 data bytes. That is 1600 16-bit samples, 0.1 s at 16 kHz, and
        // all of them are zero.
        ByteBuffer wav = ByteBuffer.allocate(44 + 3200).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 + 3200. The fmt fields give PCM
        // format 1, one channel, 16000 Hz, and 32000 bytes per second (16000 × 2). Block align is
        // 2 and samples are 16 bits.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 3200)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(3200);
        return wav.array();
    }

    @Test
    public void requestsCarryTheKeyTheAudioAndTheQuery() {
        GroqStt.Result heard = GroqStt.transcribe(wav(), null, KEY);
        // The error text is the assertion message, so a failed call shows why it failed.
        assertTrue(heard.error, heard.isSuccess());
        assertEquals("quero ver operação tempestade", heard.text);
        // A language hint of pt is accepted as well as null.
        assertTrue(GroqStt.transcribe(wav(), "pt", KEY).isSuccess());

        assertEquals("shadows in the mountains", GroqStt.translate("Sombras na Serra", KEY));
    }

    @Test
    public void failuresComeBackAsResults() {
        GroqStt.Result wrongKey = GroqStt.transcribe(wav(), null, "revoked-key");
        assertFalse(wrongKey.isSuccess());
        assertNull(wrongKey.text);
        // A rejected key comes back as an HTTP 401 error with null text, not as an exception.
        assertTrue(wrongKey.error, wrongKey.error.startsWith("HTTP 401"));

        GroqStt.Result notAudio = GroqStt.transcribe("not audio".getBytes(StandardCharsets.UTF_8), null, KEY);
        assertTrue(notAudio.error, notAudio.error.startsWith("HTTP 400: "));
        // Bytes that are not audio give HTTP 400, with the service's reason after the colon.
        assertTrue(notAudio.error, notAudio.error.contains("valid media file"));

        // An empty key gives a fixed local message instead of an HTTP status.
        assertEquals("Chave da Groq ausente", GroqStt.transcribe(wav(), null, "").error);
        // translate reports failure, whether from a rejected key or an empty one, as an empty
        // string.
        assertEquals("", GroqStt.translate("sombras na serra", "revoked-key"));
        assertEquals("", GroqStt.translate("sombras na serra", ""));
    }
}
