package com.gallalio.android.EasyCap;

import java.nio.ByteBuffer;

/**
 * Registered through setAudioCallback; stopPreview and close detach it. Each call carries 16-bit PCM
 * at getSampleRate and getChannelCount.
 */
public interface IAudioCallback {
	void onAudio(ByteBuffer audio);
}
