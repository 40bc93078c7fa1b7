/* Stand-in for the consent service, which can not be reached here: consent is never required, so ads may be requested once the update has run. */
package consent;

import android.app.Activity;

public final class ConsentManager {
	public interface OnFormDismissedListener {
		void onFormDismissed(ConsentError formError);
	}

	private static final ConsentInfo consentInfo = new ConsentInfo();

	private ConsentManager() {
	}

	public static ConsentInfo getConsentInfo(Activity activity) {
		return consentInfo;
	}

	/** No form is ever required, so the listener hears at once, without an error. */
	public static void showFormIfRequired(Activity activity, OnFormDismissedListener listener) {
		listener.onFormDismissed(null);
	}
}
