/*
 * Shows a decoder's output buffer as an Image of three packed planes, Y then U then V, using the
 * width and height from the codec's output format.
 */
package com.priviria.streamtv.start;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * The device's MediaCodec: Robolectric's, plus getOutputImage, which reads a video decoder's
 * output buffer as the YUV 4:2:0 planar picture the decoders of {@link Device} write into it.
 */
@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Image getOutputImage(int index) {
        MediaFormat format = codec.getOutputFormat();
        // Without width and height no plane layout can be derived, so no image is returned.
        if (!format.containsKey(MediaFormat.KEY_WIDTH) || !format.containsKey(MediaFormat.KEY_HEIGHT)) return null;
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        ByteBuffer buffer = codec.getOutputBuffer(index);
        // Returns no image if the buffer is shorter than one frame; 1280x720 needs 1382400 bytes.
        if (buffer == null || buffer.remaining() < width * height * 3 / 2) return null;
        // slice() starts plane offsets at the buffer's current position.
        return new PlanarImage(buffer.slice(), width, height);
    }

    private static final class PlanarImage extends Image {
        private final Plane[] planes;
        private final int width;
        private final int height;

        PlanarImage(ByteBuffer data, int width, int height) {
            this.width = width;
            this.height = height;
            // Example: at 1280x720 the Y plane is 921600 bytes and the U and V planes are 640x360
            // = 230400 bytes each, with U starting at 921600 and V at 1152000.
            int luma = width * height;
            int chroma = (width / 2) * (height / 2);
            planes = new Plane[] {
                    plane(data, 0, luma, width),
                    plane(data, luma, chroma, width / 2),
                    plane(data, luma + chroma, chroma, width / 2)};
        }

        private static Plane plane(ByteBuffer data, int start, int size, int rowStride) {
            // duplicate() leaves the shared buffer's position and limit unchanged while each plane
            // takes its own window.
            ByteBuffer view = data.duplicate();
            view.position(start);
            view.limit(start + size);
            ByteBuffer bytes = view.slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                // A pixel stride of 1 with the row stride equal to the plane width describes
                // tightly packed planar rows.
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * The bytes belong to the codec's output buffer, so there is nothing to release here.
         */
        @Override public void close() { }
    }
}
