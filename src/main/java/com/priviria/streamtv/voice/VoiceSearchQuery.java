package com.priviria.streamtv.voice;

import com.priviria.streamtv.model.Models;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Ajustes feitos no texto ditado antes de ele virar uma busca, e a ordenacao
 * dos resultados pela semelhanca do titulo com a consulta.
 */
final class VoiceSearchQuery {

    private VoiceSearchQuery() {
    }

    /** Frases de comando removidas do comeco da fala. */
    private static final String[] LEADING_COMMANDS = {
            "quero assistir", "quero ver", "queria assistir", "queria ver",
            "me mostra", "me mostre", "me diga", "mostra pra mim",
            "mostre pra mim", "procure por", "procura por",
            "procure", "procura", "buscar por", "busque por",
            "buscar", "busque", "busca", "encontre",
            "encontrar", "acha", "achar", "coloca", "coloque",
            "abre", "abrir", "toca", "tocar", "assistir",
            "ver", "pesquisa", "pesquisar", "pesquise"
    };

    /**
     * Tira espacos e pontuacao das pontas e os comandos do comeco da fala.
     */
    static String clean(String spoken) {
        if (spoken == null) {
            return "";
        }
        String text = spoken.trim().replaceAll("\\s+", " ");
        text = text.replaceAll("^[\\p{Punct}\\s]+", "");
        text = text.replaceAll("[\\p{Punct}\\s]+$", "");

        // Remove frases de comando do comeco, so quando sao palavras inteiras.
        String lower = normalize(text);
        for (String command : LEADING_COMMANDS) {
            // Whole words only: "vera" is not cut by "ver".
            if (lower.startsWith(command)
                    && (lower.length() == command.length() || lower.charAt(command.length()) == ' ')) {
                // The cut is made after as many words of the original text as the command has, as
                // normalizing can shorten punctuation ("Quero, assistir").
                int words = command.split(" ").length;
                String rest = text.replaceFirst(
                        "^(?:[^\\p{L}\\p{N}]*[\\p{L}\\p{N}\\p{M}]+){" + words + "}", "").trim();
                // Below 2 characters left, the command stays: "ver" on its own is kept as "ver".
                if (rest.length() >= 2) {
                    text = rest;
                    lower = normalize(text);
                }
            }
        }
        return text;
    }

    /** Texto minusculo, sem acentos e com pontuacao trocada por espaco. */
    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // NFD plus mark removal turns "Ação!" into "acao".
        String s = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        s = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        return s.replaceAll("\\s+", " ");
    }

    /** Palavras que nao distinguem titulo nenhum: "o batman de 1989". */
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "a", "o", "as", "os", "um", "uma", "uns", "umas",
            "de", "da", "do", "das", "dos", "em", "no", "na",
            "nos", "nas", "e", "ou", "para", "pra", "com", "por",
            "que", "the", "of", "and", "to"));

    /** Tokens relevantes da consulta (sem os de {@link #STOP_WORDS} e os de 1 letra). */
    private static List<String> tokens(String value) {
        // Example: "o batman de 1989" gives [batman, 1989].
        String normalized = normalize(value);
        if (normalized.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String token : normalized.split(" ")) {
            if (token.length() < 2 || STOP_WORDS.contains(token)) {
                continue;
            }
            out.add(token);
        }
        // Consulta feita so de stop words ("vi o")? Usa tudo mesmo.
        if (out.isEmpty()) {
            Collections.addAll(out, normalized.split(" "));
        }
        return out;
    }

    /**
     * Quanto o titulo casa com a consulta; 0 quando nao casa.
     */
    private static int score(String queryNormalized, List<String> queryTokens, String title) {
        String titleNormalized = normalize(title);
        if (titleNormalized.isEmpty()) {
            return 0;
        }
        // 1. A consulta inteira aparece do mesmo jeito dentro do titulo.
        if (!queryNormalized.isEmpty() && titleNormalized.contains(queryNormalized)) {
            return 1000 - Math.min(400, titleNormalized.length());
        }
        // 2. Quantos tokens da consulta aparecem no titulo.
        int matched = 0;
        for (String token : queryTokens) {
            if (titleNormalized.contains(token)) {
                matched++;
            }
        }
        if (matched == 0) {
            return 0;
        }
        int total = queryTokens.size();
        if (matched == total) {
            // Todos os tokens: faixa de 700, descontando titulos longos.
            return 700 + (matched * 100 / total) - Math.min(200, titleNormalized.length() / 2);
        }
        // 3. Ao menos 70% dos tokens: abaixo de 300.
        if (matched * 10 >= total * 7) {
            return matched * 300 / total;
        }
        // Menos que isso nao conta.
        return 0;
    }

    /**
     * Ordena os itens pela nota do titulo; itens sem nota ficam fora.
     */
    static Ranked rank(List<String> queries, List<Models.CatalogItem> raw) {
        // Each item keeps its best score across all queries. A tie keeps the earlier query (strict
        // >), so the original beats the translation on a tie.
        List<Models.CatalogItem> empty = new ArrayList<>();
        if (raw == null || raw.isEmpty() || queries == null || queries.isEmpty()) {
            return new Ranked(empty, null);
        }

        // Consultas normalizadas e seus tokens, na mesma ordem.
        List<String> normalizedQueries = new ArrayList<>();
        List<List<String>> queryTokens = new ArrayList<>();
        for (String query : queries) {
            if (query == null || query.trim().isEmpty()) {
                continue;
            }
            normalizedQueries.add(normalize(query));
            queryTokens.add(tokens(query));
        }
        if (normalizedQueries.isEmpty()) {
            return new Ranked(empty, null);
        }
        // [indice do item, nota, indice da consulta que pontuou melhor]
        List<int[]> scored = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            Models.CatalogItem item = raw.get(i);
            if (item == null) {
                continue;
            }
            int best = 0;
            int bestQuery = 0;
            for (int q = 0; q < normalizedQueries.size(); q++) {
                int value = score(normalizedQueries.get(q), queryTokens.get(q), item.getName());
                if (value > best) {
                    best = value;
                    bestQuery = q;
                }
            }
            if (best > 0) {
                scored.add(new int[]{i, best, bestQuery});
            }
        }
        if (scored.isEmpty()) {
            return new Ranked(empty, null);
        }
        Collections.sort(scored, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                if (a[1] != b[1]) {
                    // Highest score first; scores stay within 0..1000, so the subtraction cannot
                    // overflow.
                    return b[1] - a[1];
                }
                // Empate: o titulo mais curto vem primeiro, depois a ordem
                // alfabetica.
                String ta = raw.get(a[0]).getName();
                String tb = raw.get(b[0]).getName();
                int byLength = ta.length() - tb.length();
                return byLength != 0 ? byLength : ta.compareToIgnoreCase(tb);
            }
        });

        List<Models.CatalogItem> ordered = new ArrayList<>(scored.size());
        for (int[] entry : scored) {
            ordered.add(raw.get(entry[0]));
        }

        // Consulta original que deu a melhor nota.
        String matchedQuery = null;
        // Blank queries were skipped, so indexes into normalizedQueries do not line up with
        // queries; the match is made by normalized text, and the first equal query wins.
        for (String query : queries) {
            if (query != null && normalize(query).equals(
                    normalizedQueries.get(scored.get(0)[2]))) {
                matchedQuery = query;
                break;
            }
        }
        return new Ranked(ordered, matchedQuery);
    }

    /** Resultado de {@link #rank}: a lista e de qual consulta ela saiu. */
    static final class Ranked {
        final List<Models.CatalogItem> items;
        /** Consulta original (com acento) que pontuou melhor; null se vazio. */
        final String matchedQuery;

        Ranked(List<Models.CatalogItem> items, String matchedQuery) {
            this.items = items;
            this.matchedQuery = matchedQuery;
        }
    }
}
