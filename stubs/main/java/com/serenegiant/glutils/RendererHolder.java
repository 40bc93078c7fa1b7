/*
 * Stand-in for the GL renderer library, which no registry here serves: it renders nothing. It keeps
 * the SurfaceTexture the video source draws into and the Surfaces registered to show it.
 */
package com.serenegiant.glutils;

import android.graphics.SurfaceTexture;
import android.util.SparseArray;
import android.view.Surface;

public final class RendererHolder {
	public interface RenderHolderCallback {
	}

	private final SurfaceTexture surfaceTexture;
	private final SparseArray<Surface> surfaces = new SparseArray<>();

	public RendererHolder(int width, int height, RenderHolderCallback callback) {
		surfaceTexture = new SurfaceTexture(false);
		surfaceTexture.setDefaultBufferSize(width, height);
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public synchronized void addSurface(int id, Surface surface, boolean isRecordable) {
		surfaces.put(id, surface);
	}

	public synchronized void removeSurface(int id) {
		surfaces.remove(id);
	}

	public void resize(int width, int height) {
		surfaceTexture.setDefaultBufferSize(width, height);
	}

	public synchronized void release() {
		surfaces.clear();
		surfaceTexture.release();
	}
}
