/*
 * Stand-in for Zendesk's com.zendesk.logger.Logger (the help-desk service is not served as a jar):
 * keeps whether the SDK may log.
 */
package com.zendesk.logger;

public class Logger {
	private static boolean loggable;

	public static void setLoggable(boolean loggable) {
		Logger.loggable = loggable;
	}

	public static boolean isLoggable() {
		return loggable;
	}
}
