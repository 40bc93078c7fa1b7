/* Stand-in for the User Messaging Platform consent SDK, which no registry here serves: consent is never required, so ads may be requested once the update has run. */
package com.google.android.ump;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
