/* Stand-in for the User Messaging Platform consent SDK, which no registry here serves: consent is never required, so ads may be requested once the update has run. */
package com.google.android.ump;

public final class FormError {
	private final int errorCode;
	private final String message;

	public FormError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
