/* Stand-in for the consent service, which can not be reached here: consent is never required, so ads may be requested once the update has run. */
package consent;

public final class ConsentParams {
	private ConsentParams() {
	}

	public static final class Builder {
		public Builder setUnderAgeOfConsent(boolean underAgeOfConsent) {
			return this;
		}

		public ConsentParams build() {
			return new ConsentParams();
		}
	}
}
