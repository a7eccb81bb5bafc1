/*
 * Robolectric tests for three utilities: an access-ordered map that holds at most 1024 entries,
 * log output gated by a static debuggable flag, and day arithmetic and formatting in the time
 * helper.
 */
package com.weltenia.commons.file.json.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.time.WelteniaTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WelteniaCommonsTest {
	@Test
	public void classMapDropsTheLeastRecentlyUsedPast1024() {
		// With the third argument true, the get of class0 at the access below makes class0 the
		// most recently used, so adding the 1025th entry evicts class1, the oldest untouched key.
		ClassUtil$1 classes = new ClassUtil$1(16, 0.75f, true);
		for (int i = 0; i < 1024; i++) {
			classes.put("class" + i, String.class);
		}
		classes.get("class0");
		classes.put("class1024", Integer.class);

		assertEquals(1024, classes.size());
		assertTrue(classes.containsKey("class0"));
		assertFalse(classes.containsKey("class1"));
	}

	@Test
	public void logWritesOnlyWhenDebuggable() {
		// Logged before debugging is switched on, so nothing may appear under "quiet".
		WelteniaDLog.d("quiet", "hidden");
		WelteniaDLog.setDebuggable(true);
		WelteniaDLog.w("loud", "shown");
		// Set back to false because the flag is static and would otherwise carry into later tests.
		WelteniaDLog.setDebuggable(false);

		assertTrue(ShadowLog.getLogsForTag("quiet").isEmpty());
		assertEquals("shown", ShadowLog.getLogsForTag("loud").get(0).msg);
	}

	@Test
	public void timeUtilAddsDaysAndHandsBackUnreadableText() {
		// 1000 ms plus 3 days of 86,400,000 ms each gives 259,201,000.
		assertEquals(1000L + 3 * 86400000L, WelteniaTimeUtil.getLongTimeMillsAddedDays(1000L, 3));
		// Text that can't be read as a time comes back unchanged.
		assertEquals("soon", WelteniaTimeUtil.formatTimeMills("soon"));
	}
}
