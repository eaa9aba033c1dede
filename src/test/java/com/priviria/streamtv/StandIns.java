package com.priviria.streamtv;

import android.content.Context;

import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.start.Device;
import com.priviria.streamtv.store.AddonStore;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

/** Test helper: installs add-ons of the stand-in through the app's own repository and store. */
public final class StandIns {

    private StandIns() {
    }

    /** The manifest URL of a stand-in add-on: cinemeta, topstreaming, frostview or bestcine. */
    public static String manifestUrl(String key) {
        return Device.addonServer().baseUrl() + "/" + key + "/manifest.json";
    }

    /** Installs the add-ons as the add-ons tab does (validated off the main thread, then saved). */
    public static void install(String... keys) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AddonRepository repository = new AddonRepository(context);
        for (String key : keys) {
            AddonResult<Models.AddonDescriptor> result = CompletableFuture
                    .supplyAsync(() -> repository.loadAndValidateManifest(manifestUrl(key))).get();
            if (!result.isSuccess()) throw new AssertionError(key + ": " + result.getError());
            AddonStore.getInstance(context).addOrUpdateAddon(result.getData());
        }
    }
}
