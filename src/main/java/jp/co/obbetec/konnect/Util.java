/*
 * Small shared helpers: encoding string lists, converting JSON arrays, converting ObjectId times
 * and running code on the main thread. None of them keeps state.
 */
package jp.co.obbetec.konnect;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class Util {
    private Util() {
    }

    /**
     * A null or empty string gives an empty array. For example, "a,b" gives {"a", "b"}.
     */
    static String[] split(String s, String separator) {
        if (TextUtils.isEmpty(s)) {
            return new String[0];
        }
        // The separator is a regular expression, so "." or "|" need escaping. Trailing empty items
        // are dropped: "a,b," gives {"a", "b"}.
        return s.split(separator);
    }

    /**
     * A null array gives an empty string, which split turns back into an empty array.
     */
    static String join(String[] items, String separator) {
        return items == null ? "" : TextUtils.join(separator, items);
    }

    static String join(List<String> items, String separator) {
        return items == null ? "" : TextUtils.join(separator, items);
    }

    static List<String> convertJSONStringArray(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // This and the two converters below throw JSONException when an element can't be read
            // as the target type.
            list.add(array.getString(i));
        }
        return list;
    }

    static List<Boolean> convertJSONBooleanArray(JSONArray array) throws JSONException {
        List<Boolean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getBoolean(i));
        }
        return list;
    }

    static List<Integer> convertJSONIntegerArray(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    /**
     * A MongoDB ObjectId starts with its creation time: 8 hex digits of Unix seconds.
     */
    static int extractUnixTimeFromMongoDbId(String id) {
        // For example, "5f000000" followed by 16 more digits gives 0x5f000000 = 1593835520. The id
        // must have at least 8 characters, and values above Integer.MAX_VALUE wrap to negative in
        // the cast.
        return (int) Long.parseLong(id.substring(0, 8), 16);
    }

    /**
     * The smallest id of that second, so ids compared as strings sort by time around it.
     */
    static String createMongoDbIdFromUnixTime(int unixTime) {
        // For example, 1593835520 gives "5f000000" followed by sixteen zeros, 24 characters in
        // all.
        return String.format("%08x", unixTime) + "0000000000000000";
    }

    /**
     * Runs at once on the main thread, and is posted to it from any other thread.
     */
    static void executeOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Creates a new Handler on the main looper on every call; the runnable runs later,
            // after the caller has returned.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
