/*
 * Receives frame data as a ByteBuffer along with its width and height.
 */
package com.gallalio.android.EasyCap;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	void onFrame(ByteBuffer frame, int width, int height);
}
