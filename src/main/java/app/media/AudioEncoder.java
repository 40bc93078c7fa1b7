package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM to AAC LC. Presentation times come from the count of samples queued.
 */
public class AudioEncoder extends BaseEncoder {

    private static final int BIT_RATE = 128000;
    // Waits about 10 ms for an input buffer. If none is free, the rest of the block is dropped.
    private static final long INPUT_TIMEOUT_US = 10000;

    private final int sampleRate, channels;
    private long samplesQueued;

    public AudioEncoder(EncoderHost host, EncoderCallback callback, int sampleRate, int channels) {
        super(host, callback);
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    protected boolean isReadyForFrames() {
        return true;
    }

    @Override
    protected void onStart() throws IOException {
        super.onStart();
        if (channels < 1) throw new IOException("No audio channels");

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        if (listener != null) {
            listener.onReady(this);
        }
    }

    @Override
    protected void onEndOfStream() {
        sendEndOfStream(presentationTime());
    }

    /**
     * Queues the first length bytes of pcm, from position 0 like VideoEncoder's frames, split over
     * as many input buffers as needed, then drains the output. The caller's buffer is not moved.
     */
    public synchronized void encode(ByteBuffer pcm, int length) {
        if (finished || !started || stopped) return;

        ByteBuffer src = pcm.duplicate();
        src.position(0);
        src.limit(length);
        final int frameBytes = 2 * channels;

        while (src.hasRemaining()) {
            int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0) break;

            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // Whole sample frames only, so every buffer starts on a frame.
            int size = Math.min(src.remaining(), input.remaining() / frameBytes * frameBytes);
            ByteBuffer chunk = src.duplicate();
            chunk.limit(chunk.position() + size);
            input.put(chunk);
            src.position(src.position() + size);

            codec.queueInputBuffer(index, 0, size, presentationTime(), 0);
            samplesQueued += size / frameBytes;
            notifyFrameEncoded();
        }
    }

    private long presentationTime() {
        return samplesQueued * 1000000L / sampleRate;
    }
}
