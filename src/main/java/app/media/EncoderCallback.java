package app.media;

/**
 * Told when an encoder has configured and started its codec.
 */
public interface EncoderCallback {

    void onReady(BaseEncoder encoder);
}
