package compat;

/**
 * Runs before the service builds its notification channel. The channel needs nothing set up
 * beforehand on the supported releases, so there is nothing to do.
 */
public final class NotificationBootstrap {
	private NotificationBootstrap() {
	}

	public static void init() {
	}
}
