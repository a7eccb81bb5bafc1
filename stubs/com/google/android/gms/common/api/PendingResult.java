/*
 * Stand-in for Play services' com.google.android.gms.common.api.PendingResult (Play Games services
 * are not served as a jar): a result that is already there, handed to the callback at once.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
