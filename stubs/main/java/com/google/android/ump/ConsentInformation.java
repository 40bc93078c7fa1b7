/* Stand-in for the User Messaging Platform consent SDK, which no registry here serves: consent is never required, so ads may be requested once the update has run. */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	private boolean updated;

	/** No consent is required of anybody here, so the update always succeeds. */
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		updated = true;
		onSuccess.onConsentInfoUpdateSuccess();
	}

	public boolean canRequestAds() {
		return updated;
	}
}
