/*
 * Stand-in for the platform's native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric
 * lacks (there it writes nothing). This shadow encodes the NV21 image for real: the rectangle is
 * converted from YCbCr to RGB (JFIF full range, as the platform's encoder takes NV21) and written
 * by javax.imageio's JPEG writer at the given quality.
 */
package host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage realImage;

	/** Encodes the rectangle of an NV21 image; other formats are not encoded (false). */
	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		if (realImage.getYuvFormat() != ImageFormat.NV21) return false;

		final byte[] data = realImage.getYuvData();
		final int[] strides = realImage.getStrides();
		final int height = realImage.getHeight();
		final int w = rectangle.width(), h = rectangle.height();
		// NV21: the Y plane, then one interleaved V,U pair per 2x2 block of pixels.
		final int vuStart = strides[0] * height;

		final BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int row = 0; row < h; row++) {
			final int y0 = rectangle.top + row;
			for (int col = 0; col < w; col++) {
				final int x0 = rectangle.left + col;
				final int y = data[y0 * strides[0] + x0] & 0xff;
				final int vu = vuStart + (y0 / 2) * strides[1] + (x0 / 2) * 2;
				final int v = (data[vu] & 0xff) - 128;
				final int u = (data[vu + 1] & 0xff) - 128;
				final int r = clamp(Math.round(y + 1.402f * v));
				final int g = clamp(Math.round(y - 0.344136f * u - 0.714136f * v));
				final int b = clamp(Math.round(y + 1.772f * u));
				rgb.setRGB(col, row, (r << 16) | (g << 8) | b);
			}
		}

		final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext()) return false;
		final ImageWriter writer = writers.next();
		try (ImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
			final ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality / 100f);
			writer.setOutput(out);
			writer.write(null, new IIOImage(rgb, null, null), param);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : Math.min(value, 255);
	}
}
