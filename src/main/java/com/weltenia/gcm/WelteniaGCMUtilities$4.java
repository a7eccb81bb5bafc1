/*
 * Click listener that records a refusal: it decodes a preferences file name and a key from the
 * embedded byte table, then stores the USER_REJECTED status ordinal under that key.
 */
package com.weltenia.gcm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class WelteniaGCMUtilities$4
  implements DialogInterface.OnClickListener
{
  private static final byte[] encodedData = new byte[]{};

  final Context context;

  WelteniaGCMUtilities$4(Context context) {
		this.context = context;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Context localContext = this.context;
    // One table byte seeds both decodes, and the argument order changes the length, start offset
    // and first character.
    byte keyByte = encodedData[34];
    byte previous = (byte) (keyByte - 1);
    String str = decodeString(keyByte, previous, previous);
    SharedPreferences.Editor localEditor = localContext.getSharedPreferences(str.intern(), 0).edit();
    keyByte = encodedData[34];
    previous = (byte) (keyByte - 1);
    str = decodeString(previous, previous, encodedData[34]).intern();
    int i = WelteniaGCMUtilities.GooglePlayStatus.USER_REJECTED.ordinal();
    localEditor.putInt(str, i);
    // commit writes synchronously, so the choice is saved before the handler returns.
    localEditor.commit();
  }

  // Rebuilds a string from encodedData: each character is the previous one minus the next data byte minus one.
  private static String decodeString(short lengthKey, int valueKey, short indexKey)
  {
    byte[] data = encodedData;
    // Length, table offset and first character are each a linear function of one key.
    int length = 26 - lengthKey * 19;
    int index = indexKey * 6 + 4;
    int value = valueKey * 3 + 108;
    byte[] buffer = new byte[length];
    int last = length - 1;
    int pos = 0;
    int left;
    int right;
    // Without a table, the first character comes from the loop's subtraction rather than from the
    // value directly.
    if (data == null) {
      left = index;
      right = value;
    } else {
      buffer[pos] = (byte) value;
      if (pos++ == last) {
        return new String(buffer, 0);
      }
      left = value;
      right = data[index];
    }
    while (true) {
      value = left - right - 1;
      index++;
      buffer[pos] = (byte) value;
      if (pos++ == last) {
        return new String(buffer, 0);
      }
      left = value;
      right = data[index];
    }
  }
}
