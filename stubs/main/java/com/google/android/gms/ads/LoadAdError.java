/* Stand-in for the mobile ad SDK, which no registry here serves: it serves no ad (every load fails with a LoadAdError). */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
	/** The code an ad request gets when no ad could be served. */
	public static final int ERROR_CODE_NO_FILL = 3;

	public LoadAdError(int code, String message) {
		super(code, message);
	}
}
