package com.weltenia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = null;
  public static final String BUILD_TYPE = null;
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = null;

  private static final byte[] encryptedData = {};
  private static int stateA = 0;
  private static int stateB = 1;
  private static int stateC = 163;

  static {
    stateA = (stateB + 53) % 128;
  }

  /**
   * Decodes a string from encryptedData: every output byte is the previous one
   * plus the next data byte minus 3. The state counters only vary in step.
   */
  private static String decrypt(int offset, byte secondKey, short length) {
    stateB = (stateA + 103) % 128;

    byte[] data = encryptedData;
    int resultLength = length * 2 + 3;
    int index = 13 - offset * 2;
    int value = 114 - secondKey * 5;
    byte[] result = new byte[resultLength];
    int last = resultLength - 1;

    int sum = stateB + 81;
    stateA = sum % 128;
    if (sum % 2 == 0) {
      stateB = (stateA + 41) % 128;
    }
    index++;
    result[0] = (byte) value;
    int written = 0;
    int position = 1;

    while (written != last) {
      int next = data[index];
      stateB = (stateA + 81) % 128;
      value = value + next - 3;
      int check = stateA + 105;
      stateB = check % 128;
      index++;
      result[position] = (byte) value;
      written = position;
      position++;
      if (check % 2 != 0) {
        stateB = (stateA + 41) % 128;
      }
    }
    return new String(result, 0);
  }
}
