/*
 * Stand-in for Flurry's com.flurry.android.FlurryEventRecordStatus (Flurry analytics is not served
 * as a jar): what FlurryAgent.logEvent answers.
 */
package com.flurry.android;

public enum FlurryEventRecordStatus {
	kFlurryEventFailed,
	kFlurryEventRecorded,
	kFlurryEventUniqueCountExceeded,
	kFlurryEventParamsCountExceeded,
	kFlurryEventLogCountExceeded,
	kFlurryEventLoggingDelayed
}
