/*
 * Stand-in for Play services' com.google.android.gms.common.api.ResultCallback (Play Games
 * services are not served as a jar).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
