/*
 * Records one voice command from the microphone on a background thread and hands the result back
 * as a 16 kHz mono 16-bit WAV byte array through a Listener. start spawns the thread and capture
 * runs it: it opens the first audio source that initializes, reads 100 ms blocks, and uses each
 * block's peak to detect the start of speech and the end of speech by silence. Captured PCM is
 * checked for length and loudness, boosted toward a target peak and wrapped in a WAV header. The
 * only state shared with other threads is the cancelled flag, and all Listener callbacks run on
 * the recorder thread. probe and probeBuffers are standalone diagnostics that only log.
 */
package com.priviria.streamtv.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Captura o audio do botao de voz: abre o microfone, mede o nivel,
 * detecta o fim da fala por silencio e devolve um buffer WAV
 * (16 kHz, mono, 16 bits).
 */
final class VoiceRecorder {

    /**
     * Callbacks are invoked on the "voice-recorder" thread, so implementations that touch UI must
     * hand off to the main thread themselves. Each capture ends with exactly one of onCaptured or
     * onFailed, or with neither when it is cancelled.
     */
    interface Listener {
        /** Nivel de pico (0..~32767) de um bloco e o tempo decorrido em ms. */
        void onLevel(int peak, int elapsedMs);

        /** Captura concluida com sucesso. */
        void onCaptured(byte[] wav, int durationMs);

        /** Falha (permissao, microfone ocupado, nada foi falado, etc). */
        void onFailed(String message);
    }

    private static final String TAG = "VoiceRec";

    private static final int SAMPLE_RATE = 16000;

    /**
     * 1600 samples at 16000 Hz is 100 ms, so each full read is one 100 ms block, and every ms
     * threshold below is effectively checked at block granularity.
     */
    private static final int BLOCK_SAMPLES = 1600;  // 100 ms

    /** Amplitude de pico que conta como "alguem esta falando". */
    private static final int SPEECH_PEAK = 800;

    /** Fim de fala: quanto tempo de silencio encerra a captura. */
    private static final int SILENCE_END_MS = 1500;

    /** Duracao minima de fala antes que o silencio encerre a captura. */
    private static final int MIN_SPEECH_MS = 300;

    /** Sem ninguem falar por este tempo, aborta (nao ouvi nada). */
    private static final int NO_SPEECH_TIMEOUT_MS = 8000;

    /** Fala continua por mais que isso encerra a captura. */
    private static final int MAX_SPEECH_MS = 15000;

    /** Teto duro absoluto, mesmo se o aparelho nao entregar leituras. */
    private static final int ABSOLUTE_MAX_MS = 20000;

    /** Audio mais curto que isso e rejeitado. */
    private static final int MIN_AUDIO_MS = 700;

    /** Pico abaixo disto: microfone muito baixo, falha. */
    private static final int MIN_PEAK = 350;

    /** Pico alvo ao aplicar ganho. */
    private static final int TARGET_PEAK = 24000;

    /** Blocos guardados antes do inicio da fala (nao cortar a primeira silaba). */
    private static final int PRE_ROLL_BLOCKS = 8;

    /**
     * Holds the application context so the recorder does not keep an Activity alive while the
     * background thread runs.
     */
    private final Context context;

    /**
     * Written by cancel from any thread and polled by the capture loop, so it must be volatile. It
     * is never reset, so once it is set, any later capture on this instance exits its loop
     * immediately.
     */
    private volatile boolean cancelled;

    VoiceRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    void cancel() {
        cancelled = true;
    }

    static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns at once. The permission check, device setup and all listener callbacks happen on the
     * new thread.
     */
    void start(final Listener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(listener);
            }
        }, "voice-recorder");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private void capture(Listener listener) {
        if (!hasPermission(context)) {
            listener.onFailed("Permissao de microfone negada");
            return;
        }
        int minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 64000 bytes is 2 s of 16-bit mono audio at 16 kHz. Math.max also covers getMinBufferSize
        // returning a negative error code, because the 64000 floor is used instead.
        int bufferSize = Math.max(minBuffer, 64000);
        AudioRecord record = null;
        try {
            // Tenta as fontes em ordem ate uma inicializar.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Each failed instance is released before the next source is tried. The fallback order
            // is VOICE_RECOGNITION, VOICE_COMMUNICATION, then MIC.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                listener.onFailed("Microfone indisponivel");
                return;
            }
            record.startRecording();
        } catch (Exception exception) {
            // record is still null if the first constructor threw, which is why it is checked
            // before the release call.
            if (record != null) {
                try {
                    record.release();
                } catch (Exception ignored) {
                }
            }
            listener.onFailed("Erro ao abrir o microfone: " + exception.getMessage());
            return;
        }

        // The initial capacity of 192000 bytes holds 6 s of audio. The stream grows beyond that if
        // speech runs longer.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(192000);
        Deque<short[]> preRoll = new ArrayDeque<>();
        short[] block = new short[BLOCK_SAMPLES];
        long startedAt = System.currentTimeMillis();
        long speechStartedAt = 0;
        long lastVoiceAt = 0;
        boolean speechDetected = false;
        String stopReason = null;
        int zeroReads = 0;
        int blocks = 0;
        long worstReadGapMs = 0;
        long lastReadAt = startedAt;
        // Error reads return negative codes, so summing their absolute values records the codes
        // rather than a true sample count. The value is only used in the log.
        int samplesLost = 0;

        try {
            while (!cancelled) {
                int read = record.read(block, 0, block.length);
                long now = System.currentTimeMillis();
                // Failed reads never reach the speech logic, so a device that stops delivering
                // audio can only be ended by the absolute cap or by cancel. The 10 ms sleep keeps
                // the loop from spinning.
                if (read <= 0) {
                    // Leitura vazia ou com erro: conta e espera um pouco.
                    zeroReads++;
                    samplesLost += Math.abs(read);
                    if (now - startedAt > ABSOLUTE_MAX_MS) {
                        stopReason = "ABSOLUTE_MAX";
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
                // worstReadGapMs is updated only on successful reads, so it includes any time
                // spent in failed reads between them.
                if (now - lastReadAt > worstReadGapMs) {
                    worstReadGapMs = now - lastReadAt;
                }
                lastReadAt = now;

                int peak = 0;
                for (int i = 0; i < read; i++) {
                    // block[i] is promoted to int before negation, so -32768 becomes 32768 without
                    // wrapping back to a negative value.
                    int magnitude = block[i] < 0 ? -block[i] : block[i];
                    if (magnitude > peak) {
                        peak = magnitude;
                    }
                }
                // Nivel so a cada dois blocos.
                if (blocks % 2 == 0) {
                    listener.onLevel(peak, (int) (now - startedAt));
                }
                blocks++;

                boolean voiced = peak >= SPEECH_PEAK;
                if (voiced) {
                    if (!speechDetected) {
                        speechDetected = true;
                        speechStartedAt = now;
                        // Descarrega o pre-roll: a primeira silaba nao se perde.
                        for (short[] held : preRoll) {
                            appendBlock(pcm, held);
                        }
                        preRoll.clear();
                    }
                    lastVoiceAt = now;
                }

                if (speechDetected) {
                    appendBlock(pcm, block, read);
                    // speechMs runs from the first voiced block to the most recent voiced block,
                    // not to now. For example, if speech starts at 1000 ms and is last heard at
                    // 1400 ms, then speechMs is 400, which is at least 300, and capture stops at
                    // the first block read at 2900 ms or later.
                    long speechMs = lastVoiceAt - speechStartedAt;
                    if (now - lastVoiceAt >= SILENCE_END_MS && speechMs >= MIN_SPEECH_MS) {
                        stopReason = "SILENCE(" + (now - lastVoiceAt) + "ms)";
                        break;
                    }
                    // Because speechMs only grows while blocks keep crossing SPEECH_PEAK, this cap
                    // is reached by 15 s of ongoing voice, not by trailing silence.
                    if (speechMs >= MAX_SPEECH_MS) {
                        stopReason = "MAX_SPEECH";
                        break;
                    }
                } else {
                    // The clone is required because block is reused by every read. Without it,
                    // each held entry would alias the same array and end up containing only the
                    // latest samples.
                    preRoll.addLast(block.clone());
                    while (preRoll.size() > PRE_ROLL_BLOCKS) {
                        preRoll.removeFirst();
                    }
                    if (now - startedAt > NO_SPEECH_TIMEOUT_MS) {
                        // This return still passes through the finally block below, so the device
                        // is stopped and released before the listener gets the failure.
                        listener.onFailed("Nao ouvi nada. Tente de novo.");
                        return;
                    }
                }
                // This check runs on the voiced path as well, so it caps the whole capture at 20 s
                // no matter what state the speech detection is in.
                if (now - startedAt > ABSOLUTE_MAX_MS) {
                    stopReason = "ABSOLUTE_MAX";
                    break;
                }
            }
            // A null reason here means the loop ended because cancelled became true, since every
            // other exit path sets a reason or returns.
            if (stopReason == null) {
                stopReason = "CANCELLED";
            }
        } catch (Exception exception) {
            listener.onFailed("Falha na captura: " + exception.getMessage());
            return;
        } finally {
            try {
                record.stop();
            } catch (Exception ignored) {
            }
            try {
                record.release();
            } catch (Exception ignored) {
            }
        }

        long capturedMs = System.currentTimeMillis() - startedAt;
        Log.i(TAG, "parada: " + stopReason
                + ", parede=" + capturedMs + " ms"
                + ", fala=" + (speechDetected
                ? (speechStartedAt - startedAt) + "->" + (lastVoiceAt - startedAt) : "nenhuma")
                + " ms, maiorGapLeitura=" + worstReadGapMs + " ms"
                + ", zeroReads=" + zeroReads
                + ", samplesPerdidos=" + samplesLost);
        // A cancelled capture logs its stats but never calls the listener.
        if (cancelled) {
            return;
        }
        byte[] audio = pcm.toByteArray();
        // The divisor is 32000 bytes per second (16000 samples times 2 bytes). For example, 22400
        // bytes gives 700 ms, which is exactly MIN_AUDIO_MS. The long multiplication keeps large
        // byte counts from overflowing.
        int audioMs = (int) (audio.length * 1000L / (SAMPLE_RATE * 2));
        int peak = 0;
        for (int i = 0; i + 1 < audio.length; i += 2) {
            // The low byte is masked to 0..255 while the high byte keeps its sign when shifted.
            // The short cast then trims the result to a signed 16-bit sample.
            int sample = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
            int magnitude = sample < 0 ? -sample : sample;
            if (magnitude > peak) {
                peak = magnitude;
            }
        }
        int gain = gainFor(peak);
        // The clipping flag is only logged. Gain is still computed from gainFor, which returns 1
        // for any peak at or above TARGET_PEAK.
        boolean clipping = peak >= 32000;
        Log.i(TAG, "capturado " + audioMs + " ms, pico=" + peak + ", ganho=" + gain + "x"
                + (clipping ? " (SATURADO)" : "") + ", bytes=" + audio.length);
        // The length check runs before the loudness check, so a short and quiet capture is
        // reported as too short.
        if (audioMs < MIN_AUDIO_MS) {
            listener.onFailed("Audio muito curto (" + audioMs + " ms)");
            return;
        }
        if (peak < MIN_PEAK) {
            listener.onFailed("Microfone muito baixo (pico " + peak + ")");
            return;
        }
        if (gain > 1) {
            audio = amplify(audio, gain);
        }
        listener.onCaptured(wrapWav(audio), audioMs);
    }

    /**
     * Sonda de diagnostico do microfone: para cada combinacao de fonte e
     * taxa, le ~1,5 s reais e conta quantas amostras por segundo o
     * hardware realmente entrega, o maior travamento de leitura e o pico.
     */
    static void probe() {
        int[] sources = new int[]{MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC};
        int[] rates = new int[]{SAMPLE_RATE, 48000};
        for (int source : sources) {
            for (int rate : rates) {
                AudioRecord record = null;
                try {
                    int min = AudioRecord.getMinBufferSize(rate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // rate * 2 bytes is 1 s of 16-bit mono audio, so the buffer is at least one
                    // second long, or four times the device minimum if that is larger.
                    int buffer = Math.max(min * 4, rate * 2);
                    record = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, buffer);
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                        Log.w(TAG, "probe src=" + source + " rate=" + rate + " NAO INICIALIZOU");
                        continue;
                    }
                    // rate / 10 samples makes each read 100 ms: 1600 samples at 16 kHz and 4800 at
                    // 48 kHz.
                    short[] chunk = new short[Math.max(160, rate / 10)];
                    record.startRecording();
                    long start = System.currentTimeMillis();
                    long samples = 0;
                    int reads = 0;
                    int peak = 0;
                    long lastRead = start;
                    long worstGap = 0;
                    // Unlike capture, the gap here is measured on every read, failed ones
                    // included, and failed reads retry with no sleep.
                    while (System.currentTimeMillis() - start < 1500) {
                        int got = record.read(chunk, 0, chunk.length);
                        long now = System.currentTimeMillis();
                        if (now - lastRead > worstGap) {
                            worstGap = now - lastRead;
                        }
                        lastRead = now;
                        if (got <= 0) {
                            continue;
                        }
                        reads++;
                        samples += got;
                        for (int i = 0; i < got; i++) {
                            int magnitude = chunk[i] < 0 ? -chunk[i] : chunk[i];
                            if (magnitude > peak) {
                                peak = magnitude;
                            }
                        }
                    }
                    long elapsed = System.currentTimeMillis() - start;
                    // The delivered rate is computed as samples times 1000 divided by the elapsed
                    // ms, and Math.max avoids dividing by zero. It is logged next to the requested
                    // rate and the rate the record reports, so any mismatch shows in the log.
                    Log.i(TAG, "probe src=" + source + " rate=" + rate
                            + " real=" + record.getSampleRate()
                            + " -> " + (samples * 1000 / Math.max(1, elapsed))
                            + " amostras/s (esperado " + rate + ")"
                            + ", reads=" + reads
                            + ", maiorGap=" + worstGap + " ms"
                            + ", pico=" + peak);
                } catch (Exception exception) {
                    Log.w(TAG, "probe src=" + source + " rate=" + rate
                            + " falhou: " + exception.getMessage());
                } finally {
                    if (record != null) {
                        try {
                            record.stop();
                        } catch (Exception ignored) {
                        }
                        // The finally block also runs after the continue for an uninitialized
                        // record, so each created instance is released.
                        record.release();
                    }
                }
            }
        }
    }

    /**
     * Para alguns tamanhos de buffer, le ~5 s e mede quantas amostras por
     * segundo o microfone entrega, o maior intervalo entre leituras e
     * quantos travamentos (mais de 200 ms) ocorreram.
     */
    static void probeBuffers() {
        int rate = SAMPLE_RATE;
        // At 16 kHz 16-bit mono, these buffers hold 0.4 s, 1 s and 2 s of audio, matching the
        // seconds value printed in the log.
        int[] buffers = new int[]{12800, rate * 2, rate * 2 * 2};
        for (int buffer : buffers) {
            AudioRecord record = null;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.w(TAG, "buf " + buffer + " NAO INICIALIZOU");
                    continue;
                }
                short[] chunk = new short[BLOCK_SAMPLES];
                record.startRecording();
                long start = System.currentTimeMillis();
                long samples = 0;
                int reads = 0;
                long lastRead = start;
                long worstGap = 0;
                long stalls = 0;
                while (System.currentTimeMillis() - start < 5000) {
                    int got = record.read(chunk, 0, chunk.length);
                    long now = System.currentTimeMillis();
                    long gap = now - lastRead;
                    if (gap > worstGap) {
                        worstGap = gap;
                    }
                    // A stall is any single interval between consecutive read returns that is
                    // longer than 200 ms, whether or not that read returned data.
                    if (gap > 200) {
                        stalls++;
                    }
                    lastRead = now;
                    if (got <= 0) {
                        continue;
                    }
                    reads++;
                    samples += got;
                }
                long elapsed = System.currentTimeMillis() - start;
                Log.i(TAG, "buf " + buffer + " bytes (" + (buffer / (rate * 2f)) + " s)"
                        + " -> " + (samples * 1000 / Math.max(1, elapsed))
                        + " amostras/s, reads=" + reads
                        + ", maiorGap=" + worstGap + " ms"
                        + ", stalls=" + stalls);
            } catch (Exception exception) {
                Log.w(TAG, "buf " + buffer + " falhou: " + exception.getMessage());
            } finally {
                if (record != null) {
                    try {
                        record.stop();
                    } catch (Exception ignored) {
                    }
                    record.release();
                }
            }
        }
    }

    /** Ganho para subir o pico perto do alvo, maximo 8x. */
    private static int gainFor(int peak) {
        // A peak of zero or less, or one already at or above 24000, gets no boost.
        if (peak <= 0 || peak >= TARGET_PEAK) {
            return 1;
        }
        // The gain is rounded up and capped at 8. For example, a peak of 5000 gives 24000/5000 =
        // 4.8, rounded up to 5. A peak of 3000 gives exactly 8. A peak of 1000 gives 24, capped to
        // 8. Because it rounds up, the boosted peak can exceed 24000, and amplify clamps it.
        return Math.min(8, (int) Math.ceil(TARGET_PEAK / (double) peak));
    }

    /** Aplica ganho no PCM 16-bit (little-endian) com clipping. */
    private static byte[] amplify(byte[] pcm, int gain) {
        byte[] out = new byte[pcm.length];
        // Any trailing odd byte is skipped and stays zero in the output. Samples from capture
        // always come in whole byte pairs, so it does not occur there.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            // The product is computed in int, so even 8 times -32768 cannot overflow before it is
            // clamped to the 16-bit range.
            int boosted = sample * gain;
            if (boosted > 32767) {
                boosted = 32767;
            } else if (boosted < -32768) {
                boosted = -32768;
            }
            out[i] = (byte) (boosted & 0xff);
            out[i + 1] = (byte) ((boosted >> 8) & 0xff);
        }
        return out;
    }

    /**
     * Writes the whole array. This is used for pre-roll blocks, which are always full-size clones.
     */
    private static void appendBlock(ByteArrayOutputStream out, short[] block) {
        appendBlock(out, block, block.length);
    }

    private static void appendBlock(ByteArrayOutputStream out, short[] block, int count) {
        // count is bounded by the array length, so a read count larger than the buffer cannot
        // index past it. Each sample becomes two little-endian bytes.
        byte[] bytes = new byte[Math.min(count, block.length) * 2];
        for (int i = 0; i < bytes.length / 2; i++) {
            bytes[i * 2] = (byte) (block[i] & 0xff);
            bytes[i * 2 + 1] = (byte) ((block[i] >> 8) & 0xff);
        }
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] wrapWav(byte[] pcm) {
        int dataLen = pcm.length;
        byte[] wav = new byte[44 + dataLen];
        writeAscii(wav, 0, "RIFF");
        // The RIFF chunk size is the total file size minus the 8 bytes of "RIFF" and this field:
        // 44 + dataLen - 8 = 36 + dataLen.
        writeIntLE(wav, 4, 36 + dataLen);
        writeAscii(wav, 8, "WAVE");
        writeAscii(wav, 12, "fmt ");
        // 16 is the fmt chunk body size for plain PCM, which is why the fields that follow fill
        // exactly bytes 20 through 35.
        writeIntLE(wav, 16, 16);
        writeShortLE(wav, 20, 1);                       // PCM
        writeShortLE(wav, 22, 1);                       // mono
        writeIntLE(wav, 24, SAMPLE_RATE);
        // The byte rate is 16000 samples times 2 bytes = 32000. The block align of 2 at offset 32
        // is one 16-bit mono frame, and offset 34 holds 16 bits per sample.
        writeIntLE(wav, 28, SAMPLE_RATE * 2);
        writeShortLE(wav, 32, 2);
        writeShortLE(wav, 34, 16);
        writeAscii(wav, 36, "data");
        writeIntLE(wav, 40, dataLen);
        System.arraycopy(pcm, 0, wav, 44, dataLen);
        return wav;
    }

    private static void writeAscii(byte[] out, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            // Each char is narrowed to one byte, which is only correct for ASCII tags like those
            // passed by wrapWav.
            out[offset + i] = (byte) value.charAt(i);
        }
    }

    /**
     * Writes the value least-significant byte first, as the RIFF format requires for all of its
     * integer fields.
     */
    private static void writeIntLE(byte[] out, int offset, int value) {
        out[offset] = (byte) (value & 0xff);
        out[offset + 1] = (byte) ((value >> 8) & 0xff);
        out[offset + 2] = (byte) ((value >> 16) & 0xff);
        out[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static void writeShortLE(byte[] out, int offset, int value) {
        out[offset] = (byte) (value & 0xff);
        out[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
