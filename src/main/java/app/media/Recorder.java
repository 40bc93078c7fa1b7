package app.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Records one MP4: video through VideoEncoder and, when a sample rate is given, the device's 16-bit
 * PCM as AAC through AudioEncoder. The muxer starts once every encoder has given its output format;
 * samples encoded before that are kept and written when it starts. Frames and audio come from the
 * device's threads, so muxer access is synchronized on the recorder.
 */
public class Recorder implements EncoderHost, EncoderCallback {

    public interface RecorderCallback {
        void onStopped();
    }

    private static final class Sample {
        final int track;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;

        Sample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.track = track;
            this.data = data;
            this.info = info;
        }
    }

    private final Context context;
    private String filePath;
    private DocumentFile document;
    private ParcelFileDescriptor descriptor;
    private MediaMuxer muxer;
    private boolean muxerStarted;
    private int readyEncoders, tracks;
    private final ArrayList<Sample> pendingSamples = new ArrayList<>();
    private volatile VideoEncoder videoEncoder;
    private volatile AudioEncoder audioEncoder;
    private volatile boolean recording;

    public Recorder(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Starts recording into the file at path. Returns false, with nothing left open, when it fails.
     */
    public boolean startFile(String path, int width, int height, int sampleRate, int channels,
                             boolean surfaceInput, boolean allowBuffered) {
        document = null;
        filePath = path;
        MediaMuxer m;
        try {
            m = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return start(m, width, height, sampleRate, channels, surfaceInput, allowBuffered);
    }

    /**
     * Starts recording into the document, opened read-write. The file path is the document's Uri
     * until setFilePath gives a readable one.
     */
    public boolean startDocument(DocumentFile document, int width, int height, int sampleRate, int channels,
                                 boolean surfaceInput, boolean allowBuffered) {
        this.document = document;
        filePath = document.getUri().toString();
        try {
            descriptor = context.getContentResolver().openFileDescriptor(document.getUri(), "rw");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (descriptor == null) return false;

        MediaMuxer m = MuxerFactory.createMuxer(context, descriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (m == null) {
            closeDescriptor();
            return false;
        }
        return start(m, width, height, sampleRate, channels, surfaceInput, allowBuffered);
    }

    private boolean start(MediaMuxer m, int width, int height, int sampleRate, int channels,
                          boolean surfaceInput, boolean allowBuffered) {
        synchronized (this) {
            muxer = m;
            readyEncoders = 0;
            tracks = 0;
        }
        videoEncoder = null;
        audioEncoder = null;
        try {
            videoEncoder = new VideoEncoder(this, this, width, height, surfaceInput, allowBuffered);
            videoEncoder.onStart();
            if (sampleRate > 0) {
                audioEncoder = new AudioEncoder(this, this, sampleRate, channels);
                audioEncoder.onStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseAll();
            return false;
        }
        recording = true;
        return true;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isVideoActive() {
        VideoEncoder encoder = videoEncoder;
        return recording && encoder != null && encoder.isReadyForFrames();
    }

    public boolean isAudioActive() {
        return recording && audioEncoder != null;
    }

    /**
     * Encodes one I420 frame. The frame's position is left where it was, so the caller can read it
     * again.
     */
    public void writeVideo(ByteBuffer frame, int width, int height) {
        VideoEncoder encoder = videoEncoder;
        if (!recording || encoder == null) return;
        int position = frame.position();
        encoder.encodeFrame(frame, width, height);
        frame.position(position);
    }

    /**
     * Legacy path: the device has drawn a frame into the video encoder's input Surface, so its
     * output is drained.
     */
    public void notifyLegacyFrame() {
        VideoEncoder encoder = videoEncoder;
        if (!recording || encoder == null) return;
        encoder.notifyFrameEncoded();
    }

    /**
     * The video encoder's input Surface for the legacy path, or null.
     */
    public Surface getCaptureTarget() {
        VideoEncoder encoder = videoEncoder;
        return encoder != null ? encoder.getInputSurface() : null;
    }

    /**
     * Encodes the first length bytes of 16-bit PCM in audio.
     */
    public void writeAudio(ByteBuffer audio, int length) {
        AudioEncoder encoder = audioEncoder;
        if (!recording || encoder == null) return;
        encoder.encode(audio, length);
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Drops a failed start or a recording that is not wanted: everything is released and the file
     * or document deleted.
     */
    public void discard() {
        recording = false;
        releaseAll();
        if (document != null) {
            document.delete();
        } else if (filePath != null) {
            new File(filePath).delete();
        }
    }

    /**
     * Accepts no more frames, then on a background thread ends every encoder's stream, completes
     * the file and calls callback.onStopped() from that thread.
     */
    public void stop(final RecorderCallback callback) {
        if (!recording) return;
        recording = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoEncoder video = videoEncoder;
                AudioEncoder audio = audioEncoder;
                if (video != null) video.endStream();
                if (audio != null) audio.endStream();
                releaseAll();
                if (callback != null) {
                    callback.onStopped();
                }
            }
        }, "Recorder stop").start();
    }

    @Override
    public synchronized void onReady(BaseEncoder encoder) {
        readyEncoders++;
    }

    @Override
    public synchronized int addTrack(MediaFormat format) {
        if (muxer == null) return -1;
        int track = muxer.addTrack(format);
        if (++tracks == readyEncoders) {
            muxer.start();
            muxerStarted = true;
            for (Sample sample : pendingSamples) {
                muxer.writeSampleData(sample.track, sample.data, sample.info);
            }
            pendingSamples.clear();
        }
        return track;
    }

    @Override
    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxer == null) return;
        if (muxerStarted) {
            muxer.writeSampleData(track, data, info);
            return;
        }

        // The codec reuses its buffer, so a sample kept for later is copied.
        ByteBuffer src = data.duplicate();
        src.limit(info.offset + info.size);
        src.position(info.offset);
        ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
        copy.put(src);
        copy.flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        pendingSamples.add(new Sample(track, copy, copyInfo));
    }

    /**
     * Completes and releases the muxer, closes the descriptor and releases the encoders.
     */
    private void releaseAll() {
        synchronized (this) {
            if (muxer != null) {
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                muxer.release();
                muxer = null;
                muxerStarted = false;
            }
            pendingSamples.clear();
        }
        closeDescriptor();

        VideoEncoder video = videoEncoder;
        AudioEncoder audio = audioEncoder;
        if (video != null) video.release();
        if (audio != null) audio.release();
    }

    private void closeDescriptor() {
        ParcelFileDescriptor pfd;
        synchronized (this) {
            pfd = descriptor;
            descriptor = null;
        }
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
