package com.priviria.streamtv;

import android.app.Application;
import android.os.Build;

import com.priviria.streamtv.epg.EpgRepository;
import com.priviria.streamtv.store.WatchNextPublisher;

/**
 * Application entry for Casaflix.
 */
public class CasaflixApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Android 8.0+ (API 26): install the "Watch Next" publisher.
        // Any failure here is ignored so startup never crashes because of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Throwable rather than Exception is caught so that errors such as linkage failures
            // from the publisher also cannot stop the app from starting.
            try {
                WatchNextPublisher.install(this);
            } catch (Throwable ignored) {
                // Launcher integration is optional.
            }
        }
        // EPG: kick a background refresh if the cached data is stale.
        EpgRepository.getInstance(this).refreshIfStale();
    }
}
