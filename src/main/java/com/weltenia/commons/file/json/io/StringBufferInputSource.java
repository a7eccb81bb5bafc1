/*
 * Exposes a StringBuffer as a character input source and copies characters starting at the
 * inherited mark, either as a new String or appended to a caller's StringBuilder. Both copy
 * methods need a mark set first (mark != -1) and reject lengths reaching past the buffer's current
 * end.
 */
package com.weltenia.commons.file.json.io;

public class StringBufferInputSource
extends CharSequenceInputSource {
    private static final byte[] BYTES = new byte[]{63, -52, 40, 63, -2, 78, -78, 11, -18, 6};
    private final StringBuffer sb;

    public StringBufferInputSource(StringBuffer stringBuffer) {
        super(stringBuffer);
        this.sb = stringBuffer;
    }

    @Override
    public String copy(int length) {
        if (this.mark != -1) {
            // For example, mark 5 and length 4 against a buffer of length 8 gives 9 > 8, which
            // throws.
            if (this.mark + length > this.sb.length()) {
                throw new IndexOutOfBoundsException();
            }
            return this.sb.substring(this.mark, this.mark + length);
        }
        // Every call passes the same fixed arguments to readText, so this always throws with the
        // same message.
        throw new IllegalStateException(StringBufferInputSource.readText(0, 0, (byte)0).intern());
    }

    @Override
    public void copy(StringBuilder builder, int length) {
        if (this.mark != -1) {
            if (this.mark + length > this.sb.length()) {
                throw new IndexOutOfBoundsException();
            }
            // The end index is exclusive, matching the substring range above.
            builder.append(this.sb, this.mark, this.mark + length);
            return;
        }
        throw new IllegalStateException(StringBufferInputSource.readText(0, 0, (byte)0).intern());
    }

    /*
     * Decodes a string from BYTES: each character is derived from the previous
     * one minus the next stored byte minus one.
     */
    private static String readText(int sizeFactor, int seed, byte start) {
        int position = 3 - start * 2;
        // With the zero arguments used here, size is 7 and position starts at 3, so BYTES indices
        // 4 through 9 are read.
        int size = sizeFactor * 3 + 7;
        int value = seed * 4 + 110;
        byte[] result = new byte[size];
        int count = 0;
        while (true) {
            result[count] = (byte)value;
            position++;
            count++;
            if (count == size) {
                // With a high byte of 0, each character is the byte's unsigned value.
                return new String(result, 0);
            }
            value = value - BYTES[position] - 1;
        }
    }
}
