package com.priviria.streamtv.start;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.priviria.streamtv.store.ContinueWatchingContract;
import com.priviria.streamtv.store.ContinueWatchingProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;

import stubs.addons.AddonServer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The device's part, which Robolectric lacks: the keystore, media decoders, the content
 * providers a device creates at process start, and the stand-in servers (stubs/) that the app
 * reaches on this machine.
 */
public final class Device {

    /**
     * The add-on stand-in's port: the start takes 8765, which the prefill URLs of
     * res/values/strings.xml name; tests take a free one (0).
     */
    private static final int ADDON_PORT = Integer.getInteger("stubs.addonPort", 0);

    private static AddonServer addonServer;

    private Device() {
    }

    static void prepare(Application app) {
        freshProcess();
        // A TV is driven by its remote, so its windows are not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        AndroidKeyStoreProvider.install();
        addDecoders();
        Robolectric.setupContentProvider(ContinueWatchingProvider.class,
                ContinueWatchingContract.AUTHORITY);
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            // ML Kit keeps its context for the process, which here outlives one test's app.
            Robolectric.setupContentProvider(MlKitInitProvider.class,
                    app.getPackageName() + ".mlkitinitprovider");
        }
        addonServer();
    }

    /**
     * On a device every start of the app is a new process. Robolectric keeps one class loader
     * for many runs, so the app's process-wide singletons are emptied here, as a new process
     * would have them (also when the app is started again within one run).
     */
    public static void freshProcess() {
        String[][] statics = {
                {"store.AddonStore", "sInstance"}, {"store.ChannelStore", "sInstance"},
                {"store.VodProgressStore", "sInstance"}, {"store.PlaybackPrefsStore", "sInstance"},
                {"store.VodMetadataBackfiller", "sInstance"}, {"store.WatchNextPublisher", "executor"},
                {"store.WatchNextPublisher", "installed"}, {"ui.StartupContentPreloader", "sInstance"},
                {"epg.EpgRepository", "instance"}, {"playback.LivePlayerHandoff", "pending"}};
        try {
            for (String[] entry : statics) {
                Field field = Class.forName("com.priviria.streamtv." + entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The add-on stand-in, started once per process. */
    public static synchronized AddonServer addonServer() {
        if (addonServer == null) {
            addonServer = AddonServer.start(ADDON_PORT);
        }
        return addonServer;
    }

    /**
     * Decoders for what the stand-in's media hold (H.264 video, AAC audio). Robolectric's codec
     * hands each input buffer on as output; the frames are not decoded into pictures.
     */
    private static void addDecoders() {
        ShadowMediaCodecList.reset();
        addDecoder("c2.stub.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, 320 * 180 * 3 / 2);
        addDecoder("c2.stub.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, 0, 8192);
    }

    private static void addDecoder(String name, String mime, int colorFormat, int outputSize) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setColorFormats(colorFormat == 0 ? new int[0] : new int[] {colorFormat})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(256 * 1024, outputSize,
                (in, out) -> {
                    while (in.hasRemaining() && out.hasRemaining()) {
                        out.put(in.get());
                    }
                }));
    }
}
