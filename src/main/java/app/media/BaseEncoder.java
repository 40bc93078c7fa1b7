package app.media;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder whose output goes to the host's muxer as one track. Subclasses create and
 * start the codec in onStart and queue their input; notifyFrameEncoded drains the output.
 * Draining and ending the stream are synchronized on the encoder, like the subclasses' input.
 */
public abstract class BaseEncoder {

    // How long the end of stream waits for a free input buffer and, per attempt, for output.
    private static final long TIMEOUT_US = 10000;
    // Draining to the end of stream gives up after this many empty waits (about one second).
    private static final int MAX_EMPTY_WAITS = 100;

    private final EncoderHost host;
    protected MediaCodec codec;
    protected final EncoderCallback listener;
    protected volatile boolean started, stopped, finished;

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private long startNanos;
    private int track = -1;
    private boolean endOfStreamReached;

    protected BaseEncoder(EncoderHost host, EncoderCallback listener) {
        this.host = host;
        this.listener = listener;
    }

    public static long currentTimeNanos() {
        return System.nanoTime();
    }

    protected void onStart() throws IOException {
        startNanos = currentTimeNanos();
        started = true;
    }

    protected void onStop() {
        stopped = true;
        MediaCodec c = codec;
        codec = null;
        if (c != null) {
            try {
                c.stop();
            } catch (Exception e) {
                // Not started, or already failed: releasing is all that is left.
            }
            c.release();
        }
    }

    /**
     * Ends the input, either through the codec or with sendEndOfStream.
     */
    protected abstract void onEndOfStream();

    protected abstract boolean isReadyForFrames();

    /**
     * Microseconds since onStart.
     */
    protected long toPresentationTime(long nanos) {
        return (nanos - startNanos) / 1000;
    }

    /**
     * Queues an empty input buffer flagged END_OF_STREAM.
     */
    protected void sendEndOfStream(long pts) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * Writes the output the codec has ready to the host's muxer.
     */
    protected void notifyFrameEncoded() {
        drain(false);
    }

    /**
     * Takes no more input, ends the stream and drains the codec until its END_OF_STREAM output.
     */
    final synchronized void endStream() {
        if (finished || codec == null) return;
        finished = true;
        // Released output frees input buffers for the end of stream.
        drain(false);
        onEndOfStream();
        drain(true);
    }

    /**
     * Takes no more input and releases the codec.
     */
    final synchronized void release() {
        finished = true;
        onStop();
    }

    private synchronized void drain(boolean untilEndOfStream) {
        int emptyWaits = 0;
        while (codec != null && !endOfStreamReached) {
            int index = codec.dequeueOutputBuffer(bufferInfo, untilEndOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEndOfStream || ++emptyWaits >= MAX_EMPTY_WAITS) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track < 0) {
                    track = host.addTrack(codec.getOutputFormat());
                }
            } else if (index >= 0) {
                emptyWaits = 0;
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec-config data is part of the track format, not a sample.
                if (data != null && track >= 0 && bufferInfo.size > 0
                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    host.writeSampleData(track, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    endOfStreamReached = true;
                }
            }
        }
    }
}
