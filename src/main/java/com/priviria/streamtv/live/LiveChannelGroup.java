/*
 * Fixed set of live-channel groups, each with a Portuguese display label and an integer priority
 * that follows declaration order, from 0 for FOUR_K to 7 for KIDS.
 */
package com.priviria.streamtv.live;

public enum LiveChannelGroup {
    FOUR_K("4K", 0),
    FOOTBALL("Futebol", 1),
    SPORTS("Esportes", 2),
    MOVIES_SERIES("Filmes e Séries", 3),
    OPEN("Abertos", 4),
    CULTURE_VARIETY("Cultura e Variedades", 5),
    NEWS("Notícias", 6),
    KIDS("Infantis", 7);

    private final String label;
    private final int priority;
    LiveChannelGroup(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }
    public String getLabel() {
        return label;
    }
    public int getPriority() {
        return priority;
    }
}
