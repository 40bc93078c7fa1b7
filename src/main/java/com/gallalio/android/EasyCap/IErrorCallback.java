/*
 * Receives error reports as a numeric code plus a message string.
 */
package com.gallalio.android.EasyCap;

public interface IErrorCallback {
	void onError(int code, String errmsg);
}
