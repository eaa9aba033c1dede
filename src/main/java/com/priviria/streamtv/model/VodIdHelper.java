package com.priviria.streamtv.model;

/**
 * Helper para parsing de IDs de VOD (Video on Demand).
 * Aceita:
 * - IDs puros: "tt15597958"
 * - IDs com temporadas e episódios: "tt15597958:1:1"
 */
public final class VodIdHelper {

    private VodIdHelper() {
    }

    /**
     * Representa um ID de vídeo VOD parseado.
     */
    public static final class ParsedId {
        private final String rootId;
        private final Integer season;
        private final Integer episode;

        public ParsedId(String rootId, Integer season, Integer episode) {
            // rootId is never null; a missing id becomes "".
            this.rootId = rootId != null ? rootId : "";
            this.season = season;
            this.episode = episode;
        }

        public String getRootId() {
            return rootId;
        }

        public Integer getSeason() {
            return season;
        }

        public Integer getEpisode() {
            return episode;
        }

        public boolean isEpisode() {
            return episode != null;
        }

        /**
         * Retorna uma string legível da temporada e episódio (ex: "T1 · E2").
         * Sem temporada nem episódio, retorna string vazia.
         */
        public String formatEpisodeCode() {
            if (season != null && episode != null) {
                return "T" + season + " · E" + episode;
            }
            if (episode != null) {
                return "E" + episode;
            }
            if (season != null) {
                return "T" + season;
            }
            return "";
        }
    }

    /**
     * Parsea um ID de VOD e extrai componentes (root ID, season, episode).
     *
     * @param videoId ID do vídeo (ex: "tt15597958:1:2" ou "tt15597958")
     * @param fallbackId ID alternativo a usar se videoId for nulo ou vazio
     * @return ParsedId contendo rootId, season e episode
     */
    public static ParsedId parse(String videoId, String fallbackId) {
        // A blank videoId falls back to fallbackId. When both are missing, the result is an empty
        // id with no season or episode.
        String raw = videoId != null && !videoId.trim().isEmpty()
                ? videoId.trim()
                : (fallbackId != null ? fallbackId.trim() : "");

        if (raw.isEmpty()) {
            return new ParsedId("", null, null);
        }

        // split drops trailing empty parts, so "tt1:" is a pure id. Segments beyond the third are
        // ignored: "tt1:2:3:4" gives season 2 and episode 3.
        String[] parts = raw.split(":");
        if (parts.length >= 3) {
            // Formato: rootId:season:episode
            String rootId = parts[0];
            // A non-numeric segment becomes null instead of failing, so "tt1:x:2" has no season
            // and episode 2.
            Integer season = parseInteger(parts[1]);
            Integer episode = parseInteger(parts[2]);
            return new ParsedId(rootId, season, episode);
        }

        // With two parts the number is the episode, so "nome:5" formats as "E5".
        if (parts.length == 2) {
            // Formato: rootId:episode
            String rootId = parts[0];
            Integer episode = parseInteger(parts[1]);
            return new ParsedId(rootId, null, episode);
        }

        // ID puro
        return new ParsedId(parts[0], null, null);
    }

    /**
     * Tenta fazer parse de uma string como Integer, retornando null se falhar.
     */
    private static Integer parseInteger(String value) {
        if (value == null) return null;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Verifica se uma string é um ID "cru" (ex: "tt12345:1:2" ou "nome:1").
     */
    public static boolean isRawId(String videoId) {
        if (videoId == null || videoId.trim().isEmpty()) {
            return true; // Vazio conta como ID cru
        }
        String trimmed = videoId.trim();
        // Aceita IDs com temporada e episódio: tt12345:1:2
        if (trimmed.matches("^tt\\d+(:\\d+)*$")) {
            return true;
        }
        // Aceita outros IDs seguidos de um ou dois números: nome:1 ou nome:1:2
        if (trimmed.matches("^[a-zA-Z0-9_-]+:\\d+(:\\d+)?$")) {
            return true;
        }
        return false;
    }
}
