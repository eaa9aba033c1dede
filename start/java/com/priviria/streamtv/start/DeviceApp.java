/*
 * Application subclass that prepares the device services before the app's own startup code runs.
 */
package com.priviria.streamtv.start;

import com.priviria.streamtv.CasaflixApp;

/**
 * The app's own Application, started as on a device: what the device has before the process
 * starts (keystore, decoders, the manifest's content providers, the servers the app reaches) is
 * set up first, then CasaflixApp runs. Robolectric uses it through robolectric.properties.
 */
public class DeviceApp extends CasaflixApp {

    @Override
    public void onCreate() {
        // Must come before super.onCreate.
        Device.prepare(this);
        super.onCreate();
    }
}
