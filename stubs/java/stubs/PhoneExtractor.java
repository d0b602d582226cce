package stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's media extractor. Robolectric's ShadowMediaExtractor only hands out
 * tracks registered ahead of time, with no sample times or flags; here the MP4 behind the Uri is
 * read through the content resolver and demuxed with JCodec, and its video track is given with
 * csd-0 and csd-1 and its samples one at a time with their times and sync flags.
 */
@Implements(MediaExtractor.class)
public class PhoneExtractor {
    private MediaFormat format;
    private final List<byte[]> samples = new ArrayList<>();
    private final List<Long> timesUs = new ArrayList<>();
    private final List<Boolean> sync = new ArrayList<>();
    private boolean selected;
    private int sample;

    /**
     * The headers argument is ignored, and the whole file is read and demuxed up front, where
     * Android's extractor reads its source as samples are asked for.
     */
    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            in.transferTo(file);
        }
        DemuxerTrack track = MP4Demuxer.createMP4Demuxer(
                ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(file.toByteArray()))).getVideoTrack();
        if (track == null) return;
        DemuxerTrackMeta meta = track.getMeta();
        format = MediaFormat.createVideoFormat(
                meta.getCodec() == Codec.H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : "video/" + meta.getCodec(),
                meta.getVideoCodecMeta().getSize().getWidth(), meta.getVideoCodecMeta().getSize().getHeight());
        format.setLong(MediaFormat.KEY_DURATION, Math.round(meta.getTotalDuration() * 1_000_000));
        ByteBuffer parameters = meta.getCodecPrivate();
        // Like Android's extractor: csd-0 holds the SPS and csd-1 the PPS, each after a start code.
        if (parameters != null) {
            format.setByteBuffer("csd-0", startCode(H264Utils.nextNALUnit(parameters)));
            format.setByteBuffer("csd-1", startCode(H264Utils.nextNALUnit(parameters)));
        }
        for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
            byte[] data = new byte[packet.getData().remaining()];
            packet.getData().get(data);
            samples.add(data);
            timesUs.add(packet.getPts() * 1_000_000 / packet.getTimescale());
            sync.add(packet.isKeyFrame());
        }
    }

    @Implementation
    protected int getTrackCount() {
        // Only the video track is counted, where Android's extractor lists every track in the
        // file, audio included.
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        // Any index selects the single track here, where Android's extractor selects the track at
        // the given index and can have several selected.
        selected = true;
    }

    private static ByteBuffer startCode(ByteBuffer nal) {
        return ByteBuffer.allocate(4 + nal.remaining()).put(new byte[] {0, 0, 0, 1}).put(nal).flip();
    }

    @Implementation
    protected long getSampleTime() {
        return selected && sample < samples.size() ? timesUs.get(sample) : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return selected && sample < samples.size() && sync.get(sample) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || sample >= samples.size()) return -1;
        byte[] data = samples.get(sample);
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length).position(offset);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        if (selected && sample < samples.size()) sample++;
        return selected && sample < samples.size();
    }
}
