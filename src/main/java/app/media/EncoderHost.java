package app.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * What an encoder needs of its owner: a Context for settings and the muxer its output goes to.
 */
public interface EncoderHost {

    Context getContext();

    /**
     * Adds a track for the encoder's output format and returns its index, or -1 when there is no
     * muxer any more.
     */
    int addTrack(MediaFormat format);

    /**
     * Writes one encoded sample (info.size bytes at info.offset of data) to the track.
     */
    void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info);
}
