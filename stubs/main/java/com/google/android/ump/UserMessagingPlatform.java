/* Stand-in for the User Messaging Platform consent SDK, which no registry here serves: consent is never required, so ads may be requested once the update has run. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
	private static final ConsentInformation consentInformation = new ConsentInformation();

	private UserMessagingPlatform() {
	}

	public static ConsentInformation getConsentInformation(Context context) {
		return consentInformation;
	}

	/** No form is ever required, so the listener hears at once, without an error. */
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}
}
