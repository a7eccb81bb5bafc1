/*
 * Drives the logging and time helpers under Robolectric, where ShadowLog keeps each
 * android.util.Log call by tag, so the test can count what got through.
 */
package com.weltenia.commons;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.time.WelteniaTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Weltenia commons as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class WelteniaCommonsExample {
	@Test
	public void run() {
		WelteniaDLog.d("Example", "not logged: debugging is off");
		WelteniaDLog.setDebuggable(true);
		WelteniaDLog.i("Example", "logged once debugging is on");
		// The size and the first entry's text show whether the d call made before setDebuggable
		// was dropped; get(0) throws when nothing was kept for the tag.
		System.out.println("log: " + ShadowLog.getLogsForTag("Example").size() + " entry: " + ShadowLog.getLogsForTag("Example").get(0).msg);
		System.out.println("a week after 0 ms: " + WelteniaTimeUtil.getLongTimeMillsAddedDays(0L, 7) + " ms");
		System.out.println("text that is no time comes back as it is: " + WelteniaTimeUtil.formatTimeMills("tomorrow"));
	}
}
