/* Stand-in for the consent service, which can not be reached here: consent is never required, so ads may be requested once the update has run. */
package consent;

import android.app.Activity;

public final class ConsentInfo {
	public interface OnUpdateSuccessListener {
		void onUpdateSuccess();
	}

	public interface OnUpdateFailureListener {
		void onUpdateFailure(ConsentError error);
	}

	private boolean updated;

	/** No consent is required of anybody here, so the update always succeeds. */
	public void requestUpdate(Activity activity, ConsentParams params, OnUpdateSuccessListener onSuccess, OnUpdateFailureListener onFailure) {
		updated = true;
		onSuccess.onUpdateSuccess();
	}

	public boolean canRequestAds() {
		return updated;
	}
}
