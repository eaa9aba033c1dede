package com.priviria.streamtv.playback;

import android.media.MediaDataSource;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implementação de {@link MediaDataSource} que lê o conteúdo por faixas HTTP
 * ("Range: bytes=START-END") usando a OkHttp. Permite ao MediaExtractor dar
 * "setDataSource" em uma fonte remota sem baixar o arquivo inteiro.
 *
 * Lê blocos alinhados de {@link #BLOCK_SIZE} bytes e guarda-os em um cache LRU pequeno,
 * para não abrir uma requisição a cada leitura.
 */
final class HttpMediaDataSource extends MediaDataSource {

    private static final String TAG = "HttpMediaDS";
    /** Tamanho de cada bloco buscado (4 MiB). */
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;
    /** Blocos mantidos em cache (≈16 MiB). */
    private static final int MAX_BLOCKS = 4;

    private final OkHttpClient client;
    private final String url;
    private final Map<String, String> headers;
    /**
     * Stays -1, meaning unknown, until probe finds a length.
     */
    private long size = -1;
    private boolean closed = false;

    /** Cache LRU dos blocos já lidos: offset do bloco -> bytes. */
    private final LinkedHashMap<Long, byte[]> blocks = new LinkedHashMap<Long, byte[]>(
            MAX_BLOCKS, 0.75f, true) {
        // Access order (third constructor argument true) makes get() move an entry to the end, so
        // the eldest entry is the least recently used. Past four blocks it is dropped, which keeps
        // the cache near 16 MiB.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > MAX_BLOCKS;
        }
    };

    HttpMediaDataSource(OkHttpClient client, String url, Map<String, String> headers) {
        this.client = client;
        this.url = url;
        this.headers = headers;
    }

    /** Request de faixa para a URL, com os cabeçalhos informados. */
    Request.Builder requestFor(String range) {
        // header() replaces earlier values, so a "Range" entry in headers would override the range
        // set here.
        Request.Builder b = new Request.Builder().url(url).header("Range", range);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && h.getValue() != null) b.header(h.getKey(), h.getValue());
            }
        }
        return b;
    }

    /** Pede o primeiro byte para confirmar a leitura por faixa e descobrir o tamanho da fonte. */
    boolean probe() {
        // A 206 reply carries "Content-Range: bytes 0-0/N", and the text after the slash is the
        // total size. "*" fails to parse and leaves the size unknown.
        try (Response resp = client.newCall(requestFor("bytes=0-0").build()).execute()) {
            Log.i(TAG, "probe HTTP " + resp.code() + " range=" + resp.header("Content-Range")
                    + " len=" + (resp.body() != null ? resp.body().contentLength() : -1));
            if (!resp.isSuccessful()) return false;
            String cr = resp.header("Content-Range");
            if (cr != null) {
                int slash = cr.lastIndexOf('/');
                if (slash >= 0) {
                    try { size = Long.parseLong(cr.substring(slash + 1).trim()); }
                    catch (NumberFormatException ignored) { size = -1; }
                }
            }
            // A plain 200 reply sends the whole body, so its length is the file size. A 206 body
            // is the one byte asked for, whatever the size.
            if (size <= 0 && resp.code() != 206 && resp.body() != null
                    && resp.body().contentLength() > 0) {
                size = resp.body().contentLength();
            }
            // Accepted when the server honoured the range or a size is known.
            return resp.code() == 206 || size > 0;
        } catch (Throwable t) {
            Log.w(TAG, "probe falhou: " + t);
            return false;
        }
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (closed) return -1;
        if (size == 0) return 0;
        if (this.size > 0 && position >= this.size) return -1;

        // For example, position 10,000,000 falls in the block starting at 8,388,608 (2 × 4 MiB),
        // at offset 1,611,392.
        long blockStart = (position / BLOCK_SIZE) * BLOCK_SIZE;
        byte[] block = blockFor(blockStart);
        if (block == null) return -1;
        int inBlock = (int) (position - blockStart);
        if (inBlock >= block.length) return -1;
        // The read stops at the end of the block and may return fewer bytes than asked.
        // MediaExtractor reads again for the rest.
        int n = Math.min(size, block.length - inBlock);
        System.arraycopy(block, inBlock, buffer, offset, n);
        return n;
    }

    private byte[] blockFor(long blockStart) throws IOException {
        byte[] hit = blocks.get(blockStart);
        if (hit != null) return hit;

        long startMs = System.currentTimeMillis();
        long end = blockStart + BLOCK_SIZE - 1;
        // Keeps the last block's range inside the file, for example bytes 8388608-9999999 for a
        // 10,000,000-byte file.
        if (size > 0) end = Math.min(end, size - 1);

        try (Response resp = client.newCall(requestFor("bytes=" + blockStart + "-" + end).build())
                .execute()) {
            // A 200 is accepted only for block 0. For any other start it means the range was
            // ignored and the body starts at byte 0.
            if (resp.code() != 206 && !(blockStart == 0 && resp.isSuccessful())) return null;
            if (resp.body() == null) return null;

            // Reads at most one block. On a full-body 200, closing the response discards
            // everything past the first 4 MiB.
            byte[] data = new byte[BLOCK_SIZE];
            int total = 0;
            InputStream in = resp.body().byteStream();
            while (total < data.length) {
                int r = in.read(data, total, data.length - total);
                if (r < 0) break;
                total += r;
            }
            // An empty body yields null, which readAt turns into -1.
            if (total <= 0) return null;
            byte[] result = total == data.length ? data : Arrays.copyOf(data, total);
            blocks.put(blockStart, result);
            Log.i(TAG, "bloco " + blockStart + " -> " + total + " bytes em "
                    + (System.currentTimeMillis() - startMs) + " ms");
            return result;
        }
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void close() {
        // After this, readAt returns -1 even for blocks that were cached.
        closed = true;
        blocks.clear();
    }
}
