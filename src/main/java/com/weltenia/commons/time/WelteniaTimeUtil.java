/*
 * Formats epoch milliseconds as text with a SimpleDateFormat whose pattern is rebuilt at run time
 * by decodeString, adds a String variant that falls back to its input, and shifts timestamps by
 * whole days.
 */
package com.weltenia.commons.time;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class WelteniaTimeUtil {

	/**
	 * Milliseconds in a day: 24 * 60 * 60 * 1000.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private static final byte[] encodedBytes = new byte[] {};

	/*
	 * Rebuilds a string from encodedBytes: each character is the previous
	 * one plus the next encoded byte minus 9.
	 */
	private static String decodeString(int valueSeed, short indexSeed, byte lengthSeed) {
		byte[] source = encodedBytes;
		int index = 3 - indexSeed * 3;
		// With the zero seeds passed by formatTimeMillis, the result is 19 characters long.
		int length = lengthSeed * 2 + 19;
		int value = 121 - valueSeed * 2;
		byte[] result = new byte[length];
		int last = length - 1;
		int position = 0;
		if (source == null) {
			value = index + value - 9;
		}
		while (true) {
			result[position] = (byte) value;
			index++;
			if (position == last) {
				return new String(result, 0);
			}
			position++;
			value = value + source[index] - 9;
		}
	}

	public static String formatTimeMillis(long timeMillis) {
		SimpleDateFormat format;
		Date date = new Date(timeMillis);
		format = new SimpleDateFormat(decodeString(0, (short) 0, (byte) 0).intern());
		return format.format(date);
	}

	/**
	 * Returns the input unchanged when it is not a parseable long.
	 */
	public static String formatTimeMills(String timeMills) {
		try {
			timeMills = formatTimeMillis(Long.parseLong(timeMills));
		} catch (Exception exception) {
			return timeMills;
		}
		return timeMills;
	}

	public static long getLongTimeMillsAddedDays(long timeMills, int day) {
		// The int day is widened to long before multiplying, so 30 days gives 2592000000 ms
		// without overflow.
		return (timeMills + day * ONE_DAY_MILLIS);
	}
}
