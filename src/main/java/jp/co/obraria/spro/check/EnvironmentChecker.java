/*
 * Runs five static checks, each of which rebuilds a class name from keyBytes with decodeName,
 * resolves a class through a helper, reflectively invokes a static method on it, and reads the
 * returned Integer as a flag. The method is invoked either with no arguments or with the
 * application Context. A nonzero result makes the check write a debug log entry and return true,
 * while zero returns false. The log tag and message are rebuilt from stringTable by decodeString.
 * Reflection failures are rethrown unchecked, unwrapped to their cause when one exists.
 */
package jp.co.obraria.spro.check;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.guardsquare.dexguard.a.a.b;
import com.guardsquare.dexguard.a.a.f;
import com.guardsquare.dexguard.a.a.h;
import com.unity3d.player.UnityPlayer;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class EnvironmentChecker {
    private static final String logTag = null;
    private static final byte[] keyBytes = {};
    /**
     * Read only by checkFirst, masked with 0x17f: 214 & 0x17f gives 86.
     */
    private static int key = 214;
    private static final byte[] stringTable;
    private static int data;

    static {
        stringTable = new byte[]{};
        data = 174;
    }

    // Rebuilds a string from stringTable: each following char adds the next table byte minus 8.
    private static String decodeString(byte offset, int seed, short length) {
        byte[] table = stringTable;
        // Output length is the requested length plus 17, so length 3 yields 20 bytes.
        int size = length + 17;
        // First byte is seed * 15 + 68, so seed 2 starts at 98.
        int value = seed * 15 + 68;
        int index = offset + 4;
        int position = 0;
        byte[] chars = new byte[size];
        int last = size - 1;
        if (table == null) {
            value = index + value - 8;
            index++;
        }
        while (true) {
            chars[position] = (byte) value;
            if (position == last) {
                // The hibyte constructor maps each byte b to char (b & 0xff), and intern returns
                // the canonical instance for equal strings.
                return new String(chars, 0).intern();
            }
            position++;
            // Each value accumulates from the previous one and is narrowed to a byte on store, so
            // only its low 8 bits reach the output.
            value = value + table[index] - 8;
            index++;
        }
    }

    // Rebuilds a class name from keyBytes: each following char adds the next table byte minus 3.
    private static String decodeName(int offset, short seed, short length) {
        byte[] table = keyBytes;
        // Output length is twice the requested length plus 30, so length 5 yields 40 bytes.
        int size = length * 2 + 30;
        int position = 0;
        // First byte is seed * 3 + 99, so seed 1 starts at 102.
        int value = seed * 3 + 99;
        int index = offset + 4;
        byte[] chars = new byte[size];
        int last = size - 1;
        if (table == null) {
            value = index + last - 3;
        }
        while (true) {
            // Incrementing before the read means the first table byte used is at offset + 5, not
            // offset + 4.
            index++;
            chars[position] = (byte) value;
            if (position == last) {
                // Unlike decodeString, the result is not interned.
                return new String(chars, 0);
            }
            position++;
            value = value + table[index] - 3;
        }
    }

    private EnvironmentChecker() {
    }

    public static boolean checkFirst() {
        int result;
        try {
            byte nameOffset = (byte) (key & 0x17f);
            // The same derived value serves as both seed and length.
            byte nameParam = (byte) (keyBytes[5] - 1);
            // The Integer result of the static call is unboxed, so a null return would throw
            // NullPointerException.
            result = (Integer) f.d(decodeName(nameOffset, nameParam, nameParam))
                    .getMethod("", (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (Throwable t) {
            // Reflective invocation wraps a thrown exception in InvocationTargetException, so its
            // cause is rethrown to surface the original error.
            throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
        }
        if (result == 0) {
            return false;
        }
        // Each check builds its tag the same way: offset 105, seed stringTable[98], length one
        // less than that seed.
        byte tableByte = stringTable[98];
        String tag = decodeString((byte) 105, tableByte, (byte) (tableByte - 1));
        byte messageOffset = stringTable[5];
        byte messageSeed = (byte) (stringTable[98] - 1);
        Log.d(tag, decodeString(messageOffset, messageSeed, stringTable[29]));
        return true;
    }

    public static boolean checkSecond() {
        // Fetched once and passed to both Context-taking calls below.
        Context context = getContext();
        int contextResult;
        try {
            byte nameOffset = keyBytes[19];
            byte nameParam = (byte) (keyBytes[5] - 1);
            // The same decoded class is queried three times, twice with the Context and once
            // without.
            contextResult = (Integer) f.d(decodeName(nameOffset, nameParam, nameParam))
                    .getMethod("", Context.class).invoke(null, context);
        } catch (Throwable t) {
            throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
        }
        int plainResult;
        try {
            byte nameOffset = keyBytes[19];
            byte nameParam = (byte) (keyBytes[5] - 1);
            plainResult = (Integer) f.d(decodeName(nameOffset, nameParam, nameParam))
                    .getMethod("", (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (Throwable t) {
            throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
        }
        int repeatedResult;
        try {
            byte nameOffset = keyBytes[19];
            byte nameParam = (byte) (keyBytes[5] - 1);
            repeatedResult = (Integer) f.d(decodeName(nameOffset, nameParam, nameParam))
                    .getMethod("", Context.class).invoke(null, context);
        } catch (Throwable t) {
            throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
        }
        // Returns false only when all three results are zero; any single nonzero result reports.
        if (contextResult == 0 && plainResult == 0 && repeatedResult == 0) {
            return false;
        }
        byte tableByte = stringTable[98];
        String tag = decodeString((byte) 105, tableByte, (byte) (tableByte - 1));
        byte messageSeed = (byte) (stringTable[98] - 1);
        Log.d(tag, decodeString(messageSeed, messageSeed, stringTable[70]));
        return true;
    }

    public static boolean checkThird() {
        Context context = getContext();
        int result;
        try {
            byte nameParam = (byte) (keyBytes[5] - 1);
            // Uses the fixed offset 28 in place of a table-derived one.
            result = (Integer) f.d(decodeName(28, nameParam, nameParam))
                    .getMethod("", Context.class).invoke(null, context);
        } catch (Throwable t) {
            throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
        }
        if (result == 0) {
            return false;
        }
        byte tableByte = stringTable[98];
        String tag = decodeString((byte) 105, tableByte, (byte) (tableByte - 1));
        byte messageSeed = (byte) (stringTable[98] - 1);
        Log.d(tag, decodeString((byte) 50, messageSeed, stringTable[70]));
        return true;
    }

    public static boolean checkFourth() {
        Context context = getContext();
        int result;
        try {
            // Offset is the negated table byte, with the seed and length one higher: if
            // keyBytes[5] were 7, these would be -7 and -6.
            byte nameOffset = (byte) -keyBytes[5];
            byte nameParam = (byte) (nameOffset + 1);
            result = (Integer) b.a(decodeName(nameOffset, nameParam, nameParam))
                    .getMethod("", Context.class).invoke(null, context);
        } catch (Throwable t) {
            throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
        }
        if (result == 0) {
            return false;
        }
        byte tableByte = stringTable[98];
        String tag = decodeString((byte) 105, tableByte, (byte) (tableByte - 1));
        byte messageSeed = (byte) (stringTable[98] - 1);
        // OR-ing 0x18 sets bits 3 and 4 of the length, so seed 5 gives length 29.
        Log.d(tag, decodeString((byte) 121, messageSeed, (byte) (messageSeed | 0x18)));
        return true;
    }

    public static boolean checkFifth() {
        Context context = getContext();
        int result;
        try {
            byte nameParam = (byte) (keyBytes[5] - 1);
            // Resolves the class through a different helper with fixed offset 115.
            result = (Integer) h.e(decodeName(115, nameParam, nameParam))
                    .getMethod("", Context.class).invoke(null, context);
        } catch (Throwable t) {
            throw sneakyThrow(t.getCause() != null ? t.getCause() : t);
        }
        if (result == 0) {
            return false;
        }
        byte tableByte = stringTable[98];
        String tag = decodeString((byte) 105, tableByte, (byte) (tableByte - 1));
        byte messageOffset = (byte) (stringTable[22] + 1);
        byte messageSeed = (byte) (stringTable[98] - 1);
        // Length is the negated table byte, narrowed back to a byte.
        byte messageLength = (byte) -stringTable[8];
        Log.d(tag, decodeString(messageOffset, messageSeed, messageLength));
        return true;
    }

    private static Context getContext() {
        // A null currentActivity makes the next line throw NullPointerException, so Unity must
        // have an activity set before any Context-taking check runs.
        Activity activity = UnityPlayer.currentActivity;
        return activity.getApplicationContext();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so checked exceptions pass through undeclared;
        // the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
