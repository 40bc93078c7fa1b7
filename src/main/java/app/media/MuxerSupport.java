package app.media;

public abstract class MuxerSupport {

    /**
     * Nothing to set up: from API 26 MediaMuxer takes the file descriptor directly.
     */
    public static void prepare() {
    }
}
