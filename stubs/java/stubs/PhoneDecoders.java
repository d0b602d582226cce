package stubs;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * Stands in for the phone's H.264 decoders: a vendor hardware one under the name the benchmark
 * asks for and the platform's software one, listed in Robolectric's ShadowMediaCodecList and run
 * by its ShadowMediaCodec. Each queued access unit is decoded by JCodec into the output buffer as
 * its Y, U and V planes (in JCodec's signed sample layout). Frames go up to 1920x1088.
 */
public final class PhoneDecoders implements ShadowMediaCodec.CodecConfig.Codec {
    public static final String HARDWARE = "OMX.qcom.video.decoder.avc";
    public static final String SOFTWARE = "c2.android.avc.decoder";
    private static final int WIDTH = 1920, HEIGHT = 1088;

    private H264Decoder decoder;
    private byte[][] planes;

    /** Called by the run before the app first asks for the codec list. */
    public static void install() {
        add(HARDWARE, true);
        add(SOFTWARE, false);
    }

    private static void add(String name, boolean hardware) {
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setIsVendor(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1 << 20, WIDTH * HEIGHT * 3 / 2, new PhoneDecoders()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        ByteBuffer sps = format.getByteBuffer("csd-0"), pps = format.getByteBuffer("csd-1");
        decoder = H264Decoder.createH264DecoderFromCodecPrivate(
                ByteBuffer.allocate(sps.remaining() + pps.remaining()).put(sps.duplicate()).put(pps.duplicate()).flip());
        // Decoded pictures fill whole 16-pixel macroblocks.
        int size = ((format.getInteger(MediaFormat.KEY_WIDTH) + 15) & ~15) * ((format.getInteger(MediaFormat.KEY_HEIGHT) + 15) & ~15);
        planes = new byte[][] {new byte[size], new byte[size / 4], new byte[size / 4]};
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        // An empty buffer (end of stream) carries no picture.
        if (!in.hasRemaining()) return;
        Picture picture = decoder.decodeFrame(in, planes);
        for (int plane = 0; plane < 3; plane++) out.put(picture.getPlaneData(plane));
    }
}
