/*
 * Pairs a response code with the name of the step that produced it; only code zero counts as
 * success.
 */
package com.zenbevio.androidnative.util;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return mMessage + ": " + mResponse; }
}
