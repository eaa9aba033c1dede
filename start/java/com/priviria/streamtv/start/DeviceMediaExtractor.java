package com.priviria.streamtv.start;

import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaExtractor for an app-supplied MediaDataSource: it reads the MP4 container
 * through the source's readAt (so an HTTP source is read as it would be on a device) and
 * demuxes it with media3's MP4 extractor. Samples come out as a device gives them: H.264 with
 * start codes, SAMPLE_FLAG_SYNC on key frames, seekTo by sync sample.
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {

    private final List<Track> tracks = new ArrayList<>();
    private int selected = -1;
    private int sample;

    @Implementation
    protected void setDataSource(MediaDataSource source) throws IOException {
        tracks.clear();
        long length = source.getSize();
        Mp4Extractor extractor = new Mp4Extractor();
        extractor.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                Track track = new Track();
                tracks.add(track);
                return track;
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap seekMap) {
            }
        });
        PositionHolder next = new PositionHolder();
        DefaultExtractorInput input = new DefaultExtractorInput(reader(source, 0), 0, length);
        int result;
        while ((result = extractor.read(input, next)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) {
                input = new DefaultExtractorInput(reader(source, next.position), next.position, length);
            }
        }
        extractor.release();
    }

    private static DataReader reader(MediaDataSource source, long start) {
        return new DataReader() {
            private long position = start;

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = source.readAt(position, buffer, offset, length);
                if (read <= 0) return C.RESULT_END_OF_INPUT;
                position += read;
                return read;
            }
        };
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return MediaFormatUtil.createMediaFormatFromFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = index;
        sample = 0;
    }

    @Implementation
    protected void unselectTrack(int index) {
        if (selected == index) selected = -1;
    }

    /** Goes to the last sync sample at or before the time (the first one if none is). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (selected < 0) return;
        List<long[]> samples = tracks.get(selected).samples;
        sample = 0;
        for (int i = 0; i < samples.size(); i++) {
            if ((samples.get(i)[1] & C.BUFFER_FLAG_KEY_FRAME) != 0 && samples.get(i)[0] <= timeUs) sample = i;
        }
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        long[] current = current();
        if (current == null) return -1;
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        target.put(tracks.get(selected).bytes(), (int) current[2], (int) current[3]);
        return (int) current[3];
    }

    @Implementation
    protected long getSampleTime() {
        long[] current = current();
        return current == null ? -1 : current[0];
    }

    @Implementation
    protected int getSampleFlags() {
        long[] current = current();
        return current == null ? -1 : (int) (current[1] & MediaExtractor.SAMPLE_FLAG_SYNC);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current() == null ? -1 : selected;
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) return false;
        sample++;
        return current() != null;
    }

    @Implementation
    protected void release() {
        tracks.clear();
        selected = -1;
    }

    private long[] current() {
        if (selected < 0 || sample >= tracks.get(selected).samples.size()) return null;
        return tracks.get(selected).samples.get(sample);
    }

    /** One track's format and samples: {time us, flags, offset, size} into its bytes. */
    private static final class Track implements TrackOutput {
        Format format;
        final List<long[]> samples = new ArrayList<>();
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private byte[] bytes;

        byte[] bytes() {
            if (bytes == null || bytes.length != data.size()) bytes = data.toByteArray();
            return bytes;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
                throws IOException {
            byte[] chunk = new byte[length];
            int read = input.read(chunk, 0, length);
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput) return read;
                throw new EOFException();
            }
            data.write(chunk, 0, read);
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray input, int length, int sampleDataPart) {
            byte[] chunk = new byte[length];
            input.readBytes(chunk, 0, length);
            data.write(chunk, 0, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            long end = data.size() - offset;
            samples.add(new long[] {timeUs, flags, end - size, size});
        }
    }
}
