package com.priviria.streamtv.playback;

import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import com.priviria.streamtv.model.Models;

/**
 * Transfere uma instância já preparada de Media3 ExoPlayer entre telas, sem religar a stream.
 *
 * <p>Quem consome ({@link #take}) passa a dono do player. Um holder não consumido é liberado
 * por {@link #discard}, por uma nova oferta, ou ao expirar/não casar no {@link #take}.
 */
public final class LivePlayerHandoff {

    /** Janela máxima para o player esperar a tela de destino. */
    private static final long MAX_AGE_MS = 15_000L;

    /** Um player preparado pronto para assumir o stream, com a intenção de entrega. */
    public static final class Handoff {
        private final ExoPlayer player;
        private final Models.PlaybackRequest request;
        private final long createdAtMs;

        private Handoff(ExoPlayer player, Models.PlaybackRequest request) {
            this.player = player;
            this.request = request;
            this.createdAtMs = SystemClock.elapsedRealtime();
        }

        public ExoPlayer getPlayer() { return player; }
        public Models.PlaybackRequest getRequest() { return request; }

        /**
         * elapsedRealtime is monotonic, so clock changes do not affect expiry.
         */
        private boolean isExpired() {
            return SystemClock.elapsedRealtime() - createdAtMs > MAX_AGE_MS;
        }

        /** True se o destino pedido é o mesmo conteúdo que este player já toca. */
        private boolean matches(Models.ContentRef requested) {
            // Sem ref de um dos lados não dá para comparar, então aceita.
            if (requested == null || request == null || request.getContentRef() == null) {
                return true;
            }
            return requested.equals(request.getContentRef());
        }
    }

    /**
     * Holds a single slot, so at most one player waits at a time.
     */
    private static Handoff pending;

    private LivePlayerHandoff() {}

    /** Oferece a instância viva. Qualquer holder antigo é descartado. */
    public static void offer(ExoPlayer player, Models.PlaybackRequest request) {
        // Releases the previous player so an offer cannot leak the older one.
        discard();
        pending = new Handoff(player, request);
    }

    /**
     * Reivindica o handoff. Devolve null se não tem player, se passou do prazo, ou se o
     * conteúdo de destino não é o que o player já toca. Nos dois últimos casos o player
     * é liberado.
     */
    public static Handoff take(Models.ContentRef destination) {
        // The slot is cleared before the checks, so a handoff is handed out at most once whatever
        // the outcome.
        Handoff candidate = pending;
        pending = null;
        if (candidate == null) return null;
        if (candidate.isExpired() || !candidate.matches(destination)) {
            releaseQuietly(candidate.player);
            return null;
        }
        // From here the caller owns the player and must release it.
        return candidate;
    }

    /** Descarta sem consumir. Idempotente. */
    public static void discard() {
        Handoff candidate = pending;
        pending = null;
        if (candidate != null) {
            releaseQuietly(candidate.player);
        }
    }

    private static void releaseQuietly(ExoPlayer player) {
        try {
            // Stops playback and drops the media items before freeing the player.
            player.stop();
            player.clearMediaItems();
            player.release();
        } catch (Exception ignored) {
            // Falha ao liberar é ignorada.
        }
    }
}
