/*
 * The app's start under Robolectric, its Android host: storage mounted, a capture device plugged in
 * and allowed, MainActivity launched as Android would, EasyCapService started and bound when the
 * app asks for it. After a few seconds of live preview it writes a picture of the main screen to
 * target/launch/main-screen.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {
	@Test
	public void launch() throws Exception {
		AndroidHost.setUp();
		AndroidHost.plugInCaptureStick();
		final AndroidHost.App app = AndroidHost.launch();
		AndroidHost.run(3000);
		// the get-pro note the app shows at start goes after ten seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		final View screen = app.main().getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		final File png = new File("target/launch/main-screen.png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + png.getAbsolutePath()
				+ (app.service().getEasyCap() != null ? " (device previewing)" : " (no device open)"));
		app.close();
	}
}
