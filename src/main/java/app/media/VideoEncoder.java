/*
 * Encodes video with a MediaCodec encoder that is fed either through an input Surface or by
 * copying I420 frames passed to encodeFrame. The constructor reads user preferences to choose AVC,
 * HEVC or AV1, the bitrate and whether the Image input path is tried. onStart then builds and
 * starts the codec through one of three configure methods. encodeFrame sends each frame to
 * encodeImages when flexibleYuv is set, or to encodeBuffers otherwise. The codec, flexibleYuv and
 * isPlanar fields are fixed during configuration and read on every frame, so configuration must
 * finish before frames arrive. Static helpers scan a codec list, built once per class load, to
 * pick encoders and test support.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import com.gallalio.android.EasyCap.EasyCap;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Overrides the lifecycle hooks of BaseEncoder; per-frame input goes through encodeFrame, which is
 * synchronized on this instance.
 */
public class VideoEncoder extends BaseEncoder {

    /**
     * When true, onStart configures a Surface input and onEndOfStream signals end of input on the
     * codec itself.
     */
    public final boolean surfaceInput;
    /**
     * Read only by isReadyForFrames, where it decides readiness in Surface mode.
     */
    public final boolean allowBuffered;

    private final int width, height;
    private final String mimeType;
    /**
     * When positive, the bitrate in units of 1024×1024 bits per second; zero or negative selects
     * the size-based bitrate in computeBitrate.
     */
    private final float bitrateScale;
    /**
     * Chooses encodeImages over encodeBuffers. onStart or configureFlexibleEncoder clear it when
     * the Image path cannot be used.
     */
    private boolean flexibleYuv;
    private final boolean uvSwapped;
    private Surface inputSurface;
    /**
     * Set by the configure methods from the chosen color format. True selects a planar copy in
     * encodeBuffers; false selects a conversion to interleaved chroma.
     */
    private boolean isPlanar = true;

    /**
     * Built once when the class loads and shared by every static lookup, so all searches see the
     * same codec order.
     */
    private static final MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
    /**
     * Null until first queried, then holds the cached probe result for the rest of the process.
     */
    private static Boolean hevcAvailable;
    private static Boolean av1Available;

    public VideoEncoder(
            EncoderHost host,
            EncoderCallback callback,
            int width, int height,
            boolean surfaceInput, boolean allowBuffered
    ) {
        super(host, callback);
        this.width = width;
        this.height = height;
        this.surfaceInput = surfaceInput;
        this.allowBuffered = allowBuffered;

        Context context = host.getContext();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The Image input path needs API 22 and requires the legacy-API preference to be off.
            flexibleYuv = !prefs.getBoolean("hw_use_legacy_api", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
            uvSwapped = prefs.getBoolean("hw_uv_reversed", false);
                               
            // "0" or any unknown value gives AVC. "1" and "2" request HEVC and AV1 but fall back
            // to AVC when hasEncoderFor finds no encoder accepting this width and height.
            String format = prefs.getString("mp4_format", "0");
            if ("1".equals(format)) {
                mimeType = hasEncoderFor(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height)
                        ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            } else if ("2".equals(format)) {
                mimeType = hasEncoderFor(MediaFormat.MIMETYPE_VIDEO_AV1, width, height)
                        ? MediaFormat.MIMETYPE_VIDEO_AV1 : MediaFormat.MIMETYPE_VIDEO_AVC;
            } else {
                mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            }
            float bitrate;
            try {
                bitrate = Float.parseFloat(prefs.getString("bitrate", "10"));
            } catch (NumberFormatException e) {
                // An unparsable value becomes 0, which computeBitrate treats the same as no custom
                // bitrate.
                bitrate = 0f;
            }
            // -1 marks the custom-bitrate switch as off.
            bitrateScale = prefs.getBoolean("custom_bitrate", false) ? bitrate : -1f;
        } else {
            // Without a context, the Image path is requested and AVC is used at the automatic
            // bitrate.
            flexibleYuv = true;
            uvSwapped = false;
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            bitrateScale = 0f;
        }
    }

    @Override
    protected boolean isReadyForFrames() {
        // Byte-buffer input is always ready; Surface input is ready only when buffered use is
        // allowed.
        return !surfaceInput || allowBuffered;
    }

    @Override
    protected void onStart() throws IOException {
        super.onStart();
        if (surfaceInput) {
            configureSurfaceInput(this.width, this.height);
        } else {
            // If Image-based setup throws, its codec is released and flexibleYuv is cleared so
            // encodeFrame switches to the buffer path for the rest of the session.
            if (flexibleYuv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    configureFlexibleEncoder(this.width, this.height);
                } catch (Exception e) {
                    flexibleYuv = false;
                    if (codec != null) {
                        // The partly built codec is released first, so only one native codec stays
                        // alive once configureBufferEncoder replaces it.
                        codec.release();
                        codec = null;
                    }
                    // A failure in this fallback is not caught and propagates out of onStart.
                    configureBufferEncoder(this.width, this.height);
                }
            } else {
                // Cleared so that encodeFrame takes the buffer path.
                flexibleYuv = false;
                configureBufferEncoder(this.width, this.height);
            }
        }

        // The listener runs only after the codec has started, so getInputSurface is already valid.
        // Its exceptions are printed and swallowed so they cannot abort startup.
        if (listener != null) {
            try {
                listener.onReady(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only Surface mode creates a surface. Nulling it after release makes a repeated onStop
        // skip this step.
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    @Override
    protected void onEndOfStream() {
        if (surfaceInput) {
            // Surface input is ended on the codec itself. The buffer path instead passes the
            // current presentation time to sendEndOfStream.
            codec.signalEndOfInputStream();
        } else {
            long pts = toPresentationTime(BaseEncoder.currentTimeNanos());
            sendEndOfStream(pts);
        }
    }

    /**
     * Rewinds the frame so it is read from the start, and drops frames once finished is set.
     * notifyFrameEncoded is still called when the codec had no free input buffer and the frame was
     * skipped.
     */
    public synchronized void encodeFrame(ByteBuffer frame, int frameWidth, int frameHeight) {
        frame.position(0);

        if (finished) {
            return;
        }

        if (flexibleYuv) {
            encodeImages(frame, frame.remaining(), currentTimeNanos());
        } else {
            encodeBuffers(frame, frameWidth, frameHeight, currentTimeNanos());
        }
        notifyFrameEncoded();
    }

    private void encodeImages(ByteBuffer frame, int size, long presentationTimeNs) {
        if (!started || stopped) return;

        // The timeout is in microseconds, so the wait lasts about 1 ms; if no buffer is free, the
        // frame is dropped.
        int inputIndex = codec.dequeueInputBuffer(1001);
        if (inputIndex >= 0 ) {
            Image input = codec.getInputImage(inputIndex);
            if (input != null) {
                Image.Plane[] planes = input.getPlanes();

                final int imageWidth = input.getWidth();

                // Each plane reports its own row and pixel stride. Passing them through lets the
                // one conversion call fill planar or semi-planar layouts the codec picked for its
                // Image.
                final int strideY = planes[0].getRowStride();
                final int strideU = planes[1].getRowStride();
                final int strideV = planes[2].getRowStride();

                final int pixelStrideU = planes[1].getPixelStride();
                final int pixelStrideV = planes[2].getPixelStride();

                final int imageHeight = input.getHeight();

                EasyCap.nativeI420toImage(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), strideY, strideU, strideV, pixelStrideU, pixelStrideV, frame, imageWidth, imageHeight);
            }

            // The size comes from the configured dimensions. For example, 1280x720 gives
            // 1280*720*3/2 = 1,382,400 bytes: a full luma plane plus two quarter-size chroma
            // planes. It is queued even when getInputImage returned null.
            int frameSize = width * height * 3 / 2;

            long presentationTime = toPresentationTime(presentationTimeNs);
            codec.queueInputBuffer(inputIndex, 0, frameSize, presentationTime, 0);
        }
    }

    private void encodeBuffers(ByteBuffer frame, int frameWidth, int frameHeight, long presentationTimeNs) {
        if (!started || stopped) return;

        // Uses the older input-buffer array, indexed by the dequeued index.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        int inputIndex = codec.dequeueInputBuffer(1001);
        if (inputIndex >= 0 ) {
            ByteBuffer input = inputBuffers[inputIndex];
            // clear resets position and limit, so the copy starts at offset 0, matching the offset
            // given to queueInputBuffer.
            input.clear();

            if (frame != null) {
                // Planar codecs take the frame bytes unchanged, or with the chroma planes
                // exchanged when uvSwapped is set. Semi-planar codecs get interleaved chroma, in
                // NV21 order when swapped and NV12 order otherwise.
                if (isPlanar) {
                    if (uvSwapped) {
                        // Swap U and V
                        EasyCap.nativeI420toYV12(frame, input, frameWidth, frameHeight);
                    } else {
                        input.put(frame);
                    }
                } else {
                    if (uvSwapped) {
                        // Swap U and V
                        EasyCap.nativeI420toNV21(frame, input, frameWidth, frameHeight);
                    } else {
                        EasyCap.nativeI420toNV12(frame, input, frameWidth, frameHeight);
                    }
                }
            }

            // Unlike encodeImages, the size uses the frame's own dimensions; for example, 640x480
            // gives 460,800 bytes.
            int frameSize = frameWidth * frameHeight * 3 / 2;
            long presentationTime = toPresentationTime(presentationTimeNs);

            codec.queueInputBuffer(inputIndex, 0, frameSize, presentationTime, 0);
        }
    }

    /**
     * In automatic mode, 1920x1080 AVC gives 1920*7.5*1080 = 15,552,000 bps, and other codecs get
     * 60% of that, 9,331,200. In custom mode, a scale of 10 gives 10*1,048,576 = 10,485,760.
     */
    private int computeBitrate() {
        if (bitrateScale <= 0f) {
            return (int) (width * 7.5f * height * (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? 1.0 : 0.6));
        } else {
            return (int) (1024f * 1024f * bitrateScale);
        }
    }

    /**
     * A linear scan of the codec's advertised color formats; an empty list gives false.
     */
    private static boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities list, int color) {
        for (int i = 0; i < list.colorFormats.length; i++) {
            if (color == list.colorFormats[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the encoder named by findEncoderName. If no name matches the size, or creating it by
     * name throws, it falls back to the default encoder for the MIME type, whose IOException
     * propagates.
     */
    private void createCodec(int width, int height) throws IOException {
        String codecName = findEncoderName(mimeType, width, height);
        if (TextUtils.isEmpty(codecName)) {
            codec = MediaCodec.createEncoderByType(mimeType);
        } else {
            try {
                codec = MediaCodec.createByCodecName(codecName);
            } catch (Exception e) {
                codec = MediaCodec.createEncoderByType(mimeType);
            }
        }
    }

    private void configureBufferEncoder(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        // The codec must exist before its capabilities can be read, so the color format is
        // finished after creation and only then passed to configure.
        createCodec(width, height);

        MediaCodecInfo codecInfo = codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);

        // The first supported format wins, in this order: planar, semi-planar, packed planar,
        // packed semi-planar, then two vendor semi-planar formats. If none is listed, the
        // semi-planar default set earlier stays, and isPlanar keeps its previous value.
        if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            isPlanar = true;
        } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            isPlanar = false;
        } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
            isPlanar = true;
        } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
            isPlanar = false;
        } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
            isPlanar = false;
        } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
            isPlanar = false;
        }

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Requests the flexible YUV420 format used by getInputImage.
     */
    private void configureFlexibleEncoder(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        createCodec(width, height);

        MediaCodecInfo codecInfo = codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);

        boolean supported = supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // If the codec does not list the flexible format, clearing flexibleYuv here sends later
        // frames to encodeBuffers, and a concrete format is chosen in the same order as in
        // configureBufferEncoder.
        flexibleYuv = supported;

        if (!supported) {
            if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                isPlanar = true;
            } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                isPlanar = false;
            } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
                isPlanar = true;
            } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
                isPlanar = false;
            } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
                isPlanar = false;
            } else if (supportsColorFormat(codecCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
                isPlanar = false;
            }
        }

        // If configure or start throws, onStart releases this codec and rebuilds it through
        // configureBufferEncoder.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        codec.start();
    }

    private void configureSurfaceInput(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        createCodec(width, height);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface to be called after configure and before start.
        // The surface is kept for getInputSurface and released in onStop.
        inputSurface = codec.createInputSurface();
        codec.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    private static boolean isSoftwareCodec(String codecName) {
        // Lowercased first, so the prefix tests ignore case. For example, "c2.android.avc.encoder"
        // and a name without an omx. or c2. prefix count as software, while "omx.example.avc"
        // counts as hardware.
        String name = codecName.toLowerCase();
        return name.startsWith("omx.google.") ||
                name.startsWith("c2.android.") ||
                !(name.startsWith("omx.") || name.startsWith("c2."));
    }

    /**
     * Returns the first encoder, in codec-list order, whose supported width and height ranges both
     * contain the size. The first pass accepts only hardware encoders, judged by
     * isHardwareAccelerated on API 29 and later and by the name test before that. The final pass
     * accepts any encoder. Returns null when nothing matches.
     */
    public static String findEncoderName(String type, int width, int height) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) continue;
                if (!codecInfo.isHardwareAccelerated()) continue;
                String[] types = codecInfo.getSupportedTypes();
                for (String t : types) {
                    if (t.equalsIgnoreCase(type)) {
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                        Range<Integer> widths = videoCaps.getSupportedWidths();
                        Range<Integer> heights = videoCaps.getSupportedHeights();
                        if (widths.contains(width) && heights.contains(height)) {
                            return codecInfo.getName();
                        }
                    }
                }
            }
        } else {
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) continue;
                String codecName = codecInfo.getName();
                if (isSoftwareCodec(codecName))
                    continue;
                String[] types = codecInfo.getSupportedTypes();
                for (String t : types) {
                    if (t.equalsIgnoreCase(type)) {
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                        Range<Integer> widths = videoCaps.getSupportedWidths();
                        Range<Integer> heights = videoCaps.getSupportedHeights();
                        if (widths.contains(width) && heights.contains(height)) {
                            return codecName;
                        }
                    }
                }
            }
        }

        // Fallback pass with no hardware filter, so software encoders are accepted here.
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String t : types) {
                if (t.equalsIgnoreCase(type)) {
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                    MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                    Range<Integer> widths = videoCaps.getSupportedWidths();
                    Range<Integer> heights = videoCaps.getSupportedHeights();
                    if (widths.contains(width) && heights.contains(height)) {
                        return codecInfo.getName();
                    }
                }
            }
        }

        return null;
    }

    public static boolean isHevcSupported() {
        // Probes once by creating and releasing a default HEVC encoder, then serves the cached
        // result; no size is checked, unlike hasEncoderFor.
        if (hevcAvailable == null) {
            try {
                MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                codec.release();
                hevcAvailable = true;
            } catch (Exception e) {
                hevcAvailable = false;
            }
        }
        return hevcAvailable;
    }

    public static boolean isAv1Supported() {
        // Returns false below API 29 without probing or caching, since the AV1 MIME constant
        // starts at that level; otherwise it probes and caches like isHevcSupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        if (av1Available == null) {
            try {
                MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AV1);
                codec.release();
                av1Available = true;
            } catch (Exception e) {
                av1Available = false;
            }
        }
        return av1Available;
    }

    /**
     * Applies the same size test as the final pass of findEncoderName, returning only whether any
     * encoder matches. The constructor uses it to decide the HEVC and AV1 fallback.
     */
    public static boolean hasEncoderFor(String type, int width, int height) {
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String t : types) {
                if (t.equalsIgnoreCase(type)) {
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                    MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                    Range<Integer> widths = videoCaps.getSupportedWidths();
                    Range<Integer> heights = videoCaps.getSupportedHeights();
                    if (widths.contains(width) && heights.contains(height)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
