/* Stand-in for the consent service, which can not be reached here: consent is never required, so ads may be requested once the update has run. */
package consent;

public final class ConsentError {
	private final int errorCode;
	private final String message;

	public ConsentError(int errorCode, String message) {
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
