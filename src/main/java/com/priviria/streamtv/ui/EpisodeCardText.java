/*
 * Builds an episode card title prefixed with its number. An empty title, or a generic label such
 * as "Ep. 4", gets a default instead; for example, "Pilot" with 4 gives "4. Pilot".
 */
package com.priviria.streamtv.ui;

import java.util.regex.Pattern;

public final class EpisodeCardText {

    private static final Pattern GENERIC_LABEL =
            Pattern.compile("(?i)^(epis[oó]dio|episode|ep)\\.?\\s*\\d*$");

    private EpisodeCardText() {}

    public static String title(String rawTitle, int number) {
        String title = rawTitle != null ? rawTitle.trim() : "";
        if (GENERIC_LABEL.matcher(title).matches()) {
            title = "";
        }
        return title.isEmpty()
                ? number + ". Episódio " + number
                : number + ". " + title;
    }
}
