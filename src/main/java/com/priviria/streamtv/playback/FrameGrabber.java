package com.priviria.streamtv.playback;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Extrator de quadros para a pré-visualização do seeker.
 *
 * Como funciona: abre a fonte por {@link HttpMediaDataSource} (faixas HTTP), localiza a trilha
 * de vídeo, monta um {@link MediaCodec} decodificador e entrega quadros em RGB_565 já reduzidos
 * para o tamanho de miniatura.
 *
 * {@link #close()} libera decoder, extrator e fonte HTTP; {@link #cancelWork()} interrompe a
 * extração em andamento sem fechar a fonte.
 */
final class FrameGrabber {

    private static final String TAG = "FrameGrabber";
    /** Cliente dedicado à miniatura, separado do cliente global. */
    private static final OkHttpClient HTTP =
            new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(12, TimeUnit.SECONDS)
                    .build();


    /**
     * Timeout in microseconds for each dequeue call: 4,000 µs is 4 ms, so the loop checks
     * cancellation and the deadline often.
     */
    private static final long CODEC_TIMEOUT_US = 4_000L;
    /**
     * Cap on samples fed per frameAt call. After 90 samples the input is closed with
     * end-of-stream, which bounds the work when the keyframe is far from the target.
     */
    private static final int MAX_SAMPLES = 90;

    private HttpMediaDataSource dataSource;
    private MediaExtractor extractor;
    /** Cancelado por cancelWork(); interrompe o laço de decodificação. */
    private final CancelToken token = new CancelToken();
    /** True depois de close(); frameAt vira no-op até a próxima abertura. */
    private boolean released;

    private MediaCodec codec;
    private MediaFormat videoFormat;
    private MediaFormat outputFormat;
    private String boundUrl;
    private boolean inputDone;

    static boolean isAvailable() {
        return true;
    }

    /** Abre a fonte e prepara o extrator. Descarta a abertura anterior, se houver. */
    boolean open(String url, Map<String, String> headers) {
        // close() sets released to true, so the flag must be reset after it. Otherwise every
        // frameAt on this opening would return null.
        close();
        released = false;
        try {
            dataSource = new HttpMediaDataSource(HTTP, url, headers);
            if (!dataSource.probe()) {
                Log.w(TAG, "fonte nao aceita leitura por faixa");
                close();
                return false;
            }
            extractor = new MediaExtractor();
            extractor.setDataSource(dataSource);

            // Procura a trilha de vídeo. Não tem trilha de áudio útil aqui: miniatura não toca som.
            int videoTrack = -1;
            String mime = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String type = format.getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("video/")) {
                    videoTrack = i;
                    mime = type;
                    break;
                }
            }
            if (videoTrack < 0 || mime == null) {
                Log.w(TAG, "sem trilha de video na fonte");
                close();
                return false;
            }
            extractor.selectTrack(videoTrack);
            videoFormat = extractor.getTrackFormat(videoTrack);
            codec = null;          // o decoder só é montado no primeiro frameAt
            inputDone = false;
            outputFormat = null;
            // boundUrl is set only on the success path, so isOpenFor matches only a fully opened
            // source.
            boundUrl = url;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "falha ao abrir a fonte: " + t);
            close();
            return false;
        }
    }

    /** Cancela a extração em andamento sem destruir a fonte. */
    void cancelWork() {
        token.cancel();
    }

    /** Já está preparado para esta URL (não precisa reabrir). */
    boolean isOpenFor(String url) {
        return !released && extractor != null && url != null && url.equals(boundUrl);
    }

    /**
     * Builds the decoder lazily from the selected track's format. Returns false when no track was
     * selected or no decoder is available. A partly built codec is released, so the next call
     * starts again from scratch.
     */
    private boolean ensureCodec() {
        if (codec != null) return true;
        if (videoFormat == null) return false;
        try {
            String mime = videoFormat.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            // Sem Surface: o decoder escreve em buffer bruto e a gente lê o YUV pelo Image.
            codec.configure(videoFormat, null, null, 0);
            codec.start();
            inputDone = false;
            outputFormat = null;
            Log.i(TAG, "decoder " + codec.getName());
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "sem decoder disponivel: " + t);
            releaseCodec();
            return false;
        }
    }

    /**
     * Decodifica até o quadro mais próximo de {@code targetUs} e devolve um bitmap reduzido, ou null.
     * Modo "último quadro até passar do alvo": lento mas correto.
     *
     * Não deve ser chamado em paralelo consigo mesmo: MediaExtractor/MediaCodec não são thread-safe.
     */
    Bitmap frameAt(long targetUs, int targetW, int targetH) {
        if (released || extractor == null) return null;
        token.reset();    // um cancelamento anterior deixou o token cancelado
        if (!ensureCodec()) return null;
        try {
            // Vai para o keyframe anterior ao alvo e decodifica para a frente: P/B-frames dependem
            // dos quadros passados, então só a partir do keyframe a imagem sai limpa.
            extractor.seekTo(Math.max(0, targetUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Flush drops buffers from the previous call, including an end-of-stream already
            // queued, so the codec accepts input again. inputDone must be reset along with it.
            codec.flush();
            inputDone = false;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            Bitmap lastBefore = null;      // último quadro que ainda antecede o alvo
            int samplesFed = 0;
            // Limits each call to 6 s in addition to the sample cap.
            long deadline = SystemClock.elapsedRealtime() + 6_000;

            while (!released && !token.isCancelled()
                    && SystemClock.elapsedRealtime() < deadline) {
                if (!inputDone) {
                    int inIdx = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (inIdx >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(inIdx);
                        int size = buf == null ? -1 : extractor.readSampleData(buf, 0);
                        // The size is negative at the end of the track or when no input buffer
                        // came back. In either case, or once the cap is reached, an empty
                        // end-of-stream buffer is queued so the decoder drains what it still
                        // holds.
                        if (size < 0 || samplesFed >= MAX_SAMPLES) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long sampleTime = extractor.getSampleTime();
                            codec.queueInputBuffer(inIdx, 0, size, sampleTime, 0);
                            extractor.advance();
                            samplesFed++;
                        }
                    }
                }

                int outIdx = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A format change carries no frame, so nothing is released here.
                    outputFormat = codec.getOutputFormat();
                    continue;
                }
                // An empty poll after the end of input does not mean the decoder has drained: the
                // loop goes on until the end-of-stream buffer comes out.
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) continue;
                // Any other negative code carries no frame either.
                if (outIdx < 0) continue;

                // Empty buffers and codec-config buffers hold no image.
                boolean hasData = info.size > 0
                        && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
                // The first decoded frame is always kept as a fallback. After that, a frame
                // replaces it only when its timestamp reaches the target, and the replaced bitmap
                // is recycled.
                if (hasData && (lastBefore == null || info.presentationTimeUs >= targetUs)) {
                    Bitmap frame = readFrame(outIdx, targetW, targetH);
                    if (frame != null) {
                        if (lastBefore != null) lastBefore.recycle();
                        lastBefore = frame;
                    }
                }
                // Released without rendering because there is no Surface. readFrame has already
                // closed its Image by this point.
                codec.releaseOutputBuffer(outIdx, false);
                if ((lastBefore != null && info.presentationTimeUs >= targetUs)
                        || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;        // já passamos do alvo ou a saída acabou
                }
            }
            // This is null when cancellation, the deadline or end of output arrived before any
            // frame was readable.
            return lastBefore;
        } catch (Throwable t) {
            // Cancelamento aborta o decode; não é erro.
            if (!token.isCancelled()) Log.w(TAG, "falha ao extrair quadro: " + t);
            // A codec left in its error state fails every later flush, so the next frameAt
            // builds a new one.
            releaseCodec();
            return null;
        }
    }

    /**
     * Lê o quadro YUV que o decoder acabou de escrever e converte para RGB_565 reduzindo ao mesmo
     * tempo. Converter dentro do próprio reduzido evita fazer a conversão completa para depois
     * descartar a maior parte dos pixels.
     */
    private Bitmap readFrame(int outIdx, int targetW, int targetH) {
        // Uses nearest-neighbour sampling: each target pixel reads one source luma sample and one
        // chroma sample, and the rest are skipped.
        Image image = null;
        try {
            image = codec.getOutputImage(outIdx);
            if (image == null) return null;
            int width = image.getWidth();
            int height = image.getHeight();
            if (width <= 0 || height <= 0) return null;

            Image.Plane[] planes = image.getPlanes();
            // Needs three planes. Chroma is read at half resolution in both directions, as in YUV
            // 4:2:0. The pixel strides let the same code read planar (stride 1) or interleaved
            // (stride 2) chroma.
            if (planes.length < 3) return null;
            ByteBuffer yBuf = planes[0].getBuffer();
            ByteBuffer uBuf = planes[1].getBuffer();
            ByteBuffer vBuf = planes[2].getBuffer();
            int yRow = planes[0].getRowStride();
            int yPix = planes[0].getPixelStride();
            int uRow = planes[1].getRowStride();
            int uPix = planes[1].getPixelStride();
            int vRow = planes[2].getRowStride();
            int vPix = planes[2].getPixelStride();

            int[] pixels = new int[targetW * targetH];
            for (int y = 0; y < targetH; y++) {
                // For example, with height 1080 and targetH 90, row 45 reads source row 45*1080/90
                // = 540 and chroma row 270.
                int srcY = Math.min(height - 1, (y * height) / targetH);
                // Clamped to the last chroma row. Math.max keeps it at 0 when the height is 1.
                int chromaY = Math.min(Math.max(0, (height / 2) - 1), srcY / 2);
                for (int x = 0; x < targetW; x++) {
                    int srcX = Math.min(width - 1, (x * width) / targetW);
                    int chromaX = Math.min(Math.max(0, (width / 2) - 1), srcX / 2);

                    int yVal = yBuf.get(srcY * yRow + srcX * yPix) & 0xFF;
                    int uVal = (uBuf.get(chromaY * uRow + chromaX * uPix) & 0xFF) - 128;
                    int vVal = (vBuf.get(chromaY * vRow + chromaX * vPix) & 0xFF) - 128;

                    // BT.601 YUV -> RGB
                    int r = clamp(yVal + (int) (1.402f * vVal));
                    int g = clamp(yVal - (int) (0.344136f * uVal) - (int) (0.714136f * vVal));
                    int b = clamp(yVal + (int) (1.772f * uVal));
                    // Packed as ARGB with alpha fixed at 0xFF, so the frame is opaque.
                    pixels[y * targetW + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
            // A zero or negative target size throws here or at the array allocation and ends in
            // the catch, which returns null.
            Bitmap full = Bitmap.createBitmap(pixels, targetW, targetH, Bitmap.Config.ARGB_8888);
            // RGB_565 corta a memória pela metade antes do retorno ao host.
            Bitmap small = full.copy(Bitmap.Config.RGB_565, false);
            full.recycle();
            return small;
        } catch (Throwable t) {
            Log.w(TAG, "quadro ilegivel: " + t);
            return null;
        } finally {
            if (image != null) {
                try { image.close(); } catch (Throwable ignored) {}
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Libera decoder, extrator e a fonte HTTP. Idempotente. */
    void close() {
        // Setting released first makes any frameAt loop running at the same time stop at its next
        // check.
        released = true;
        boundUrl = null;
        // The codec goes before the extractor and the extractor before the data source it reads
        // from.
        releaseCodec();
        if (extractor != null) {
            try { extractor.release(); } catch (Throwable ignored) {}
            extractor = null;
        }
        if (dataSource != null) {
            try { dataSource.close(); } catch (Throwable ignored) {}
            dataSource = null;
        }
        videoFormat = null;
        outputFormat = null;
    }

    private void releaseCodec() {
        if (codec == null) return;
        // Each step has its own try block, so release still runs if stop throws.
        try { codec.stop(); } catch (Throwable ignored) {}
        try { codec.release(); } catch (Throwable ignored) {}
        codec = null;
    }
}
