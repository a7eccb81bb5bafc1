/*
 * Wraps android.util.Log so messages at each level are written only while one shared static flag
 * is on; the flag starts false, so nothing is logged until setDebuggable(true) is called.
 */
package com.weltenia.commons.log;

import android.util.Log;

/** log 工具类
 */
public class WelteniaDLog {

	private static boolean mDebuggable;

	static {
		mDebuggable = false;
	}

	public static void d(String tag, String msg) {
		if (mDebuggable) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (mDebuggable) {
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (mDebuggable) {
			Log.i(tag, msg);
		}
	}

	public static void setDebuggable(boolean debuggable) {
		mDebuggable = debuggable;
	}

	public static void v(String tag, String msg) {
		if (mDebuggable) {
			Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (mDebuggable) {
			Log.w(tag, msg);
		}
	}
}
