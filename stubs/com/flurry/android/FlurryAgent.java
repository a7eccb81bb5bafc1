/*
 * Stand-in for Flurry's com.flurry.android.FlurryAgent (Flurry analytics is not served as a jar):
 * the members the Unity bridge calls. Nothing is sent anywhere; each call is kept, in order, in
 * calls. logEvent answers as Flurry documents its limits: failed before init or with event logging
 * off, delayed outside a session, at most 10 parameters, 300 distinct events and 1000 events in a
 * session.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {
	/** Each call as "method: arguments". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static String apiKey;
	private static boolean logEvents = true;
	private static boolean inSession;
	private static int eventCount;
	private static final Set<String> eventIds = new HashSet<>();

	private FlurryAgent() {
	}

	/**
	 * Writes the bare name with no arguments, or "name:" then each argument after a space, so a
	 * null map prints as null and a map as its toString.
	 */
	private static void call(String method, Object... args) {
		StringBuilder line = new StringBuilder(method).append(args.length > 0 ? ":" : "");
		for (Object arg : args) {
			line.append(' ').append(arg);
		}
		calls.add(line.toString());
	}

	public static void init(Context context, String key) {
		apiKey = key;
		call("init", key);
	}

	public static void onStartSession(Context context) {
		inSession = true;
		eventCount = 0;
		eventIds.clear();
		call("onStartSession");
	}

	public static void onEndSession(Context context) {
		inSession = false;
		call("onEndSession");
	}

	public static FlurryEventRecordStatus logEvent(String eventId) {
		return logEvent(eventId, null, false);
	}

	public static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters) {
		return logEvent(eventId, parameters, false);
	}

	public static FlurryEventRecordStatus logEvent(String eventId, boolean timed) {
		return logEvent(eventId, null, timed);
	}

	public static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		// Logged before any check, so failed and delayed events still appear in calls.
		call("logEvent", eventId, parameters, timed);
		if (apiKey == null || apiKey.isEmpty() || !logEvents) {
			return FlurryEventRecordStatus.kFlurryEventFailed;
		}
		if (!inSession) {
			return FlurryEventRecordStatus.kFlurryEventLoggingDelayed;
		}
		if (parameters != null && parameters.size() > 10) {
			return FlurryEventRecordStatus.kFlurryEventParamsCountExceeded;
		}
		if (!eventIds.contains(eventId) && eventIds.size() >= 300) {
			return FlurryEventRecordStatus.kFlurryEventUniqueCountExceeded;
		}
		if (eventCount >= 1000) {
			return FlurryEventRecordStatus.kFlurryEventLogCountExceeded;
		}
		eventIds.add(eventId);
		eventCount++;
		return FlurryEventRecordStatus.kFlurryEventRecorded;
	}

	public static void endTimedEvent(String eventId) {
		call("endTimedEvent", eventId);
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters) {
		call("endTimedEvent", eventId, parameters);
	}

	public static void onPageView() {
		call("onPageView");
	}

	public static void onError(String errorId, String message, Throwable exception) {
		call("onError", errorId, message, exception);
	}

	public static void addOrigin(String originName, String originVersion) {
		call("addOrigin", originName, originVersion);
	}

	public static void addOrigin(String originName, String originVersion, Map<String, String> originParameters) {
		call("addOrigin", originName, originVersion, originParameters);
	}

	public static void setLocation(float latitude, float longitude) {
		call("setLocation", latitude, longitude);
	}

	public static void setLocationCriteria(Criteria criteria) {
		call("setLocationCriteria", criteria.getHorizontalAccuracy(), criteria.getVerticalAccuracy());
	}

	public static void clearLocation() {
		call("clearLocation");
	}

	public static void setReportLocation(boolean reportLocation) {
		call("setReportLocation", reportLocation);
	}

	public static void setAge(int age) {
		call("setAge", age);
	}

	public static void setGender(byte gender) {
		call("setGender", gender);
	}

	public static void setUserId(String userId) {
		call("setUserId", userId);
	}

	public static void setVersionName(String versionName) {
		call("setVersionName", versionName);
	}

	public static void setLogEnabled(boolean enabled) {
		call("setLogEnabled", enabled);
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
		call("setLogEvents", enabled);
	}

	public static void setLogLevel(int level) {
		call("setLogLevel", level);
	}

	public static void setPulseEnabled(boolean enabled) {
		call("setPulseEnabled", enabled);
	}

	public static void setContinueSessionMillis(long millis) {
		call("setContinueSessionMillis", millis);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		call("setCaptureUncaughtExceptions", capture);
	}
}
