package platform;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Builds the channels the app's notifications post to.
 */
public final class NotificationChannels {
	private NotificationChannels() {
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public static NotificationChannel create(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
