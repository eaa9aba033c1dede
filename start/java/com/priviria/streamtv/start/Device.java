/*
 * Sets up what the app expects from a device before its own code runs. prepare resets process-wide
 * statics, turns off touch mode, installs a keystore provider, registers decoders and content
 * providers, initializes ML Kit if needed, and starts the local servers and a microphone tone.
 * freshProcess is also called on its own between app starts within one run and clears the listed
 * static fields by reflection. The add-on and speech servers are tracked in static fields behind
 * synchronized methods, so they start once however often prepare runs. Each decoder is registered
 * twice, once under its codec name and once under its MIME type.
 */
package com.priviria.streamtv.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.tv.TvContract;

import android.view.Surface;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.priviria.streamtv.playback.SourceProbe;
import com.priviria.streamtv.store.ContinueWatchingContract;
import com.priviria.streamtv.store.ContinueWatchingProvider;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.addons.AddonServer;
import stubs.epg.XmltvServer;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.net.LocalHttps;
import stubs.speech.SpeechServer;
import stubs.tv.TvProviderStandIn;

/**
 * The device's part, which Robolectric lacks: the keystore, media decoders, the content
 * providers a device creates at process start, the microphone, and the stand-in servers (stubs/)
 * that the app reaches on this machine.
 */
public final class Device {

    /**
     * The add-on stand-in's port: the start takes 8765, which the prefill URLs of
     * res/values/strings.xml name; tests take a free one (0).
     */
    private static final int ADDON_PORT = Integer.getInteger("stubs.addonPort", 0);

    /**
     * Null until addonServer first runs; after that it is reused for the rest of the process.
     */
    private static AddonServer addonServer;
    /**
     * Set once the speech route is served, so speechService registers it only once.
     */
    private static boolean speechServed;

    private Device() {
    }

    static void prepare(Application app) {
        // Runs first, so statics left by an earlier test's app don't carry into this one.
        freshProcess();
        // A TV is driven by its remote, so its windows are not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        AndroidKeyStoreProvider.install();
        addDecoders();
        // Each provider is registered under its authority, so the content resolver reaches it just
        // as the app and the query: step address it.
        Robolectric.setupContentProvider(ContinueWatchingProvider.class,
                ContinueWatchingContract.AUTHORITY);
        // The TV launcher's provider, which the app's Watch Next publisher writes to.
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        try {
            // Probing first means the init provider is set up only while no ML Kit context exists
            // in the process; later apps reuse the context already there.
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            // ML Kit keeps its context for the process, which here outlives one test's app.
            Robolectric.setupContentProvider(MlKitInitProvider.class,
                    app.getPackageName() + ".mlkitinitprovider");
        }
        addonServer();
        speechService();
        // The microphone: granted (tests may deny it), it hears a tone loud enough to count as
        // speech for 1.2 s, then silence.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.hears(8000, 0, 1200);
        XmltvServer.start();
    }

    /**
     * On a device every start of the app is a new process. Robolectric keeps one class loader
     * for many runs, so the app's process-wide singletons are emptied here, as a new process
     * would have them (also when the app is started again within one run).
     */
    public static void freshProcess() {
        // Each pair names a class under com.priviria.streamtv and a static field in it; a missing
        // class or field throws and aborts setup.
        String[][] statics = {
                {"store.AddonStore", "sInstance"}, {"store.ChannelStore", "sInstance"},
                {"store.VodProgressStore", "sInstance"}, {"store.PlaybackPrefsStore", "sInstance"},
                {"store.VodMetadataBackfiller", "sInstance"}, {"store.WatchNextPublisher", "executor"},
                {"store.WatchNextPublisher", "installed"}, {"store.WatchNextPublisher", "PENDING"},
                {"ui.StartupContentPreloader", "sInstance"},
                {"epg.EpgRepository", "instance"}, {"playback.LivePlayerHandoff", "pending"}};
        try {
            for (String[] entry : statics) {
                Field field = Class.forName("com.priviria.streamtv." + entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                Object old = field.get(null);
                // The old process's threads end with it, so they can't reach the new one's state.
                if (old instanceof ExecutorService) {
                    ((ExecutorService) old).shutdownNow();
                    ((ExecutorService) old).awaitTermination(5, TimeUnit.SECONDS);
                }
                if (old instanceof AtomicBoolean) {
                    ((AtomicBoolean) old).set(false); // a final field: cleared in place
                } else {
                    // A primitive boolean can't take null, so it is reset to false; every other
                    // listed field, apart from the AtomicBoolean handled above, is set to null.
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // A missing class or field, or an interrupted wait for an executor, ends setup with an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        SourceProbe.clearSessionCache();
    }

    /** The add-on stand-in, started once per process. */
    public static synchronized AddonServer addonServer() {
        // Synchronized and null-checked, so repeated or concurrent calls share one server.
        if (addonServer == null) {
            try {
                // If the configured port is in use, the server is started again on port 0, which
                // lets the system pick a free port, and the actual address is printed.
                addonServer = AddonServer.start(ADDON_PORT);
            } catch (UncheckedIOException taken) {
                // Another run holds the port: this one serves on a free port instead.
                addonServer = AddonServer.start(0);
                System.err.println("Add-on stand-in: port " + ADDON_PORT + " is taken, serving on "
                        + addonServer.baseUrl());
            }
        }
        return addonServer;
    }

    /** The speech service's stand-in under its real https address, served once per process. */
    private static synchronized void speechService() {
        if (!speechServed) {
            // Serves SpeechServer through LocalHttps under the given path prefix and https host,
            // so the app's requests to that address reach it.
            LocalHttps.serve("/openai/v1/", new SpeechServer(), "api.groq.com");
            speechServed = true;
        }
    }

    /**
     * Decoders for what the stand-in's media hold (H.264 video up to 1080p, AAC audio). The
     * player asks for a decoder by name and renders to a Surface, which Robolectric doesn't draw:
     * its H.264 decoder hands each access unit on undecoded. MediaCodec.createDecoderByType (what
     * FrameGrabber asks for) gets one that decodes into YUV 4:2:0 planar pictures (JCodec), read
     * with getOutputImage (DeviceMediaCodec). Each AAC frame comes out as its 1024 samples of
     * silence, so the audio output gets the right amount of PCM.
     */
    private static void addDecoders() {
        // Clears codecs left by an earlier app, so repeated prepares don't register the same
        // codecs twice.
        ShadowMediaCodecList.reset();
        // The video decoder advertises Baseline, Main and High profiles, each at level 4.2.
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] avc = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            avc[i] = new MediaCodecInfo.CodecProfileLevel();
            avc[i].profile = profiles[i];
            avc[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        }
        // The decoder found by name copies input bytes to output until either buffer runs out,
        // with 256 KiB inputs and 320*180*3/2 = 86400-byte outputs. The one found by type decodes
        // with PictureDecoder into 1280*720*3/2 = 1382400-byte outputs, room for one 720p 4:2:0
        // frame.
        addDecoder("c2.stub.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, avc,
                new ShadowMediaCodec.CodecConfig(256 * 1024, 320 * 180 * 3 / 2, (in, out) -> {
                    while (in.hasRemaining() && out.hasRemaining()) {
                        out.put(in.get());
                    }
                }),
                new ShadowMediaCodec.CodecConfig(256 * 1024, 1280 * 720 * 3 / 2, new PictureDecoder()));
        // Each 8192-byte output holds one frame of 1024 16-bit samples for up to 4 channels
        // (1024*2*4 = 8192).
        ShadowMediaCodec.CodecConfig aac = new ShadowMediaCodec.CodecConfig(256 * 1024, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private int channels = 1;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Mono unless the format names a channel count.
                        channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (in.hasRemaining()) {
                            // The whole input is marked as read, and empty input writes nothing.
                            in.position(in.limit());
                            // Zero bytes give silence at 2 bytes per sample; stereo writes 4096
                            // bytes per frame.
                            out.put(new byte[1024 * 2 * channels]);
                        }
                    }
                });
        // The audio decoder lists no color formats or profiles, and one config object serves both
        // name and type lookups.
        addDecoder("c2.stub.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, 0,
                new MediaCodecInfo.CodecProfileLevel[0], aac, aac);
    }

    /**
     * Robolectric finds a codec by the string it was created with: by name (the player) or by
     * type (MediaCodec.createDecoderByType).
     */
    private static void addDecoder(String name, String mime, int colorFormat,
            MediaCodecInfo.CodecProfileLevel[] profileLevels, ShadowMediaCodec.CodecConfig byName,
            ShadowMediaCodec.CodecConfig byType) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // A nonzero color format marks a video codec, which gets a 1920x1080 size; an audio format
        // carries only its MIME type.
        if (colorFormat != 0) {
            format.setInteger(MediaFormat.KEY_WIDTH, 1920);
            format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(profileLevels)
                        .setColorFormats(colorFormat == 0 ? new int[0] : new int[] {colorFormat})
                        .build())
                .build());
        // Registered under both keys, so a codec created by name and one created by type each get
        // their own config.
        ShadowMediaCodec.addDecoder(name, byName);
        ShadowMediaCodec.addDecoder(mime, byType);
    }

    /**
     * Decodes H.264 access units (start codes, SPS/PPS in csd-0/csd-1) into the output buffer as
     * Y, U and V planes of the configured size; an access unit without a picture writes nothing.
     */
    private static final class PictureDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Created anew on each configure, so a reconfigured codec starts with no decoder state
         * from before.
         */
        private H264Decoder decoder;
        /**
         * SPS then PPS bytes from the format, put in front of every access unit so each one can be
         * decoded on its own.
         */
        private byte[] parameterSets = new byte[0];
        private int width;
        private int height;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            decoder = new H264Decoder();
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            ByteBuffer sps = format.getByteBuffer("csd-0");
            ByteBuffer pps = format.getByteBuffer("csd-1");
            // Sized to both buffers' remaining bytes; duplicate() reads them without moving the
            // format's own buffer positions.
            ByteBuffer sets = ByteBuffer.allocate((sps == null ? 0 : sps.remaining()) + (pps == null ? 0 : pps.remaining()));
            if (sps != null) sets.put(sps.duplicate());
            if (pps != null) sets.put(pps.duplicate());
            parameterSets = sets.array();
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Skips empty input, and any output with no room for a full frame; at 1280x720 a frame
            // needs 1382400 bytes.
            if (!in.hasRemaining() || out.remaining() < width * height * 3 / 2) return;
            ByteBuffer unit = ByteBuffer.allocate(parameterSets.length + in.remaining());
            unit.put(parameterSets).put(in);
            unit.flip();
            Picture picture;
            try {
                // The target picture is rounded up to whole 16-pixel blocks, so 1080 rows become
                // (1080+15)&~15 = 1088.
                picture = decoder.decodeFrame(unit,
                        Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData());
            } catch (RuntimeException broken) {
                // A unit that fails to decode is dropped and writes nothing.
                return;
            }
            if (picture == null) return;
            for (int plane = 0; plane < 3; plane++) {
                int w = plane == 0 ? width : width / 2;
                int h = plane == 0 ? height : height / 2;
                // Rows are read at the plane's own width as stride, so the padding from block
                // rounding is skipped and only width x height (half of each for U and V) is
                // written.
                int stride = picture.getPlaneWidth(plane);
                byte[] data = picture.getPlaneData(plane);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // JCodec keeps samples as signed bytes centered on zero; adding 128 shifts
                        // them back to the unsigned 0 to 255 range.
                        out.put((byte) (data[y * stride + x] + 128));
                    }
                }
            }
        }
    }
}
