/* Stand-in for the User Messaging Platform consent SDK, which no registry here serves: consent is never required, so ads may be requested once the update has run. */
package com.google.android.ump;

public final class ConsentRequestParameters {
	private ConsentRequestParameters() {
	}

	public static final class Builder {
		public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
