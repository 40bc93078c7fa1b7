package app.media;

import android.media.MediaMuxer;

import androidx.annotation.RequiresApi;

import java.io.FileDescriptor;
import java.io.IOException;

@RequiresApi(26)
public abstract class NativeMuxerFactory {

    /**
     * A muxer writing to the given descriptor, which must be open for reading and writing.
     */
    public static MediaMuxer createNativeMuxer(FileDescriptor fd, int format) throws IOException {
        return new MediaMuxer(fd, format);
    }
}
