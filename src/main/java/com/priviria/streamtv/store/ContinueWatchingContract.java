/*
 * Declares the authority, read permission, path, metadata keys and column names shared with the
 * Continue Watching provider, plus helpers that decide which progress records may be published and
 * derive row ids. makeKey turns a content reference and video id into a string, and
 * generateStableId hashes that string into a positive long. The same pair therefore gets the same
 * id on every query.
 */
package com.priviria.streamtv.store;

import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.model.VodIdHelper;

/**
 * Android TV Channels API contract for the "Continue Watching" row.
 */
public final class ContinueWatchingContract {

    public static final String AUTHORITY = "com.priviria.streamtv.continuewatching";
    public static final String PERMISSION_READ = "com.priviria.streamtv.permission.READ_CONTINUE_WATCHING";
    public static final String PATH_PROGRAMS = "programs";
    public static final String METADATA_CONTINUE_WATCHING =
            "dev.tvhome.CONTINUE_WATCHING";
    public static final String METADATA_CONTINUE_WATCHING_CHANNEL =
            "dev.tvhome.CONTINUE_WATCHING_CHANNEL";

    public static final String DEFAULT_CHANNEL_NAME = "Continue Watching";

    /**
     * Used when a caller passes no projection. COLUMN_WEIGHT is not listed here, so weight appears
     * only when a caller asks for it by name.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
            "_id",
            "package_name",
            "title",
            "short_description",
            "season_display_number",
            "episode_display_number",
            "duration_millis",
            "last_playback_position_millis",
            "last_engagement_time_utc_millis",
            "thumbnail_uri",
            "poster_art_uri",
            "intent_uri",
            "watch_next_type",
            "browsable"
    };

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SHORT_DESCRIPTION = "short_description";
    public static final String COLUMN_SEASON_DISPLAY_NUMBER = "season_display_number";
    public static final String COLUMN_EPISODE_DISPLAY_NUMBER = "episode_display_number";
    public static final String COLUMN_DURATION_MILLIS = "duration_millis";
    public static final String COLUMN_LAST_PLAYBACK_POSITION_MILLIS = "last_playback_position_millis";
    public static final String COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS = "last_engagement_time_utc_millis";
    public static final String COLUMN_THUMBNAIL_URI = "thumbnail_uri";
    public static final String COLUMN_POSTER_ART_URI = "poster_art_uri";
    public static final String COLUMN_INTENT_URI = "intent_uri";
    public static final String COLUMN_WATCH_NEXT_TYPE = "watch_next_type";
    public static final String COLUMN_BROWSABLE = "browsable";
    public static final String COLUMN_WEIGHT = "weight";

    private ContinueWatchingContract() {
    }

    /**
     * Determine if a progress item is eligible for the Continue Watching row.
     * Non-publishable rows:
     * - titles that are raw ids,
     * - completed videos or ones without duration/position,
     * - invalid or missing metadata.
     */
    public static boolean isPublishable(Models.VodProgress progress) {
        // Checks run from cheapest to most specific. The first failing check rejects the record,
        // so a null progress or null reference never reaches the getters below.
        if (progress == null || progress.getContentRef() == null) return false;
        String contentId = progress.getContentRef().getId();
        if (contentId == null || contentId.trim().isEmpty()) return false;
        String displayTitle = progress.getTitle();
        if (displayTitle == null || displayTitle.trim().isEmpty()) return false;
        // Rejects a title that VodIdHelper.isRawId accepts, even when it is not blank.
        if (VodIdHelper.isRawId(displayTitle)) return false;
        long duration = progress.getDurationMs();
        long position = progress.getPositionMs();
        // Both values must be strictly positive. A record with duration 0 or position 0 is dropped
        // even if it is not marked completed.
        if (duration <= 0L || position <= 0L) return false;
        // A completed record is rejected even when its duration and position are valid.
        if (progress.isCompleted()) return false;
        return true;
    }

    public static long generateStableId(String key) {
        if (key == null) return 1L;
        // This is a 64-bit polynomial hash with a fixed seed, and overflow in the loop wraps
        // silently. For the one-character key "a", the loop gives h = 31 * seed + 97, which is
        // then masked.
        long h = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) {
            h = 31 * h + key.charAt(i);
        }
        // Masking clears the sign bit, so the result lies in 0..Long.MAX_VALUE. The next line maps
        // 0 to 1, so the id is always at least 1.
        h = h & Long.MAX_VALUE; // Ensure positive stable _id
        return h == 0 ? 1L : h;
    }

    /**
     * A null reference or null video id becomes an empty part, so two nulls give "::". For
     * example, a reference path "x/y" with video "v1" gives "x/y::v1".
     */
    public static String makeKey(Models.ContentRef contentRef, String videoId) {
        String refPath = contentRef != null ? contentRef.toPath() : "";
        String vid = videoId != null ? videoId : "";
        return refPath + "::" + vid;
    }
}
