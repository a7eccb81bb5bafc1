/*
 * Builds four string constants at class load by running a running-sum decoder over one shared byte
 * table. The start position, length and first byte for each call are read from that same table, so
 * the table and the index arithmetic must change together.
 */
package com.weltenia.cybirdid;

@SuppressWarnings("all")
class ObrariaCommonUserIdConst {
    public static String GCUID;
    public static String GCUID_CHARA;
    public static String GCUID_AES_KEY;
    public static String GCUID_AES_IV;

    // encoded string data
    private static final byte[] encodedBytes = new byte[] {  };

    private static int decodeKey = 18;

    static {
        byte i;
        // GCUID
        GCUID = decode((byte) decodeKey, 11, (byte) (encodedBytes[40] - 1)).intern();
        // GCUID_CHARA
        i = (byte) -encodedBytes[29];
        // The length argument is i + 2, so this string is 32 - 2*(i + 2) characters long.
        GCUID_CHARA = decode(i, (byte) (i + 2), encodedBytes[59]).intern();
        // GCUID_AES_KEY
        GCUID_AES_KEY = decode((byte) -encodedBytes[44], (byte) (encodedBytes[40] - 1), (byte) -encodedBytes[64]).intern();
        // GCUID_AES_IV
        GCUID_AES_IV = decode((byte) (encodedBytes[40] - 1), (byte) -encodedBytes[17], encodedBytes[25]).intern();
    }

    /**
     * The result has 32 minus twice divRatio bytes, so divRatio 11 gives ten characters. Reading
     * starts at index 53 - lengthBytes, and the first byte is charAt + 54.
     */
    private static String decode(byte lengthBytes, int divRatio, int charAt) {
        byte[] buffer = encodedBytes;
        int pos = 52 - lengthBytes;
        int pre = charAt + 54;
        int index = 0;
        byte[] decoded = new byte[32 - divRatio * 2];
        int END_FLG = decoded.length;

        if (buffer == null) {
            pre = END_FLG + pre + 3;
        }

        // each output byte is the previous one plus the next encoded byte plus 3
        while (true) {
            decoded[index++] = (byte) pre;
            pos++;
            if (index == END_FLG) {
                // This constructor sets each char's high byte to zero, so each decoded byte maps
                // to exactly one char.
                return new String(decoded, 0);
            }
            pre = pre + buffer[pos] + 3;
        }
    }

}
