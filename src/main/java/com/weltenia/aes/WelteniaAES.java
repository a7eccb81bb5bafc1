/*
 * Encrypts and decrypts whole byte arrays with a javax.crypto Cipher. The key and IV come from
 * strings zero-padded by WelteniaAESUtility to 32 and 16 bytes. The algorithm and transformation
 * names are rebuilt at run time by decodeString from the encodedBytes table. encrypt and decrypt
 * build these inputs the same way, so data round-trips when the same key and iv strings are passed
 * to both.
 */
package com.weltenia.aes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WelteniaAES {

  private static final int KEY_SIZE = 32;
  /**
   * The cipher's init throws InvalidAlgorithmParameterException if this IV length does not suit
   * the transformation.
   */
  private static final int IV_SIZE = 16;

  /**
   * decodeString reads this table, and encrypt and decrypt also use entries of it as the selector
   * arguments.
   */
  private static final byte[] encodedBytes = {};

  // Rebuilds a hidden string from encodedBytes: the first character comes from
  // seedByte, each next one is the previous minus the next table byte minus one.
  private static String decodeString(byte lengthByte, byte offsetByte, byte seedByte) {
    int index = offsetByte + 4;
    // Length grows in steps of 17, so a lengthByte of 1 gives 20 characters.
    int length = lengthByte * 17 + 3;
    byte[] bytes = encodedBytes;
    int value = 65 - seedByte * 2;
    byte[] output = new byte[length];
    int position = 0;
    if (bytes == null) {
      value = index - value - 1;
    }
    while (true) {
      output[position] = (byte) value;
      position++;
      if (position == length) {
        // With a high byte of 0, each byte becomes one char in the range 0 to 255 and no charset
        // decoding happens.
        return new String(output, 0);
      }
      index++;
      // Results outside byte range wrap when cast on storing; for example, 65 minus a table byte
      // of 2 minus 1 gives 62.
      value = value - bytes[index] - 1;
    }
  }

  public WelteniaAES() {
  }

  public static byte[] decrypt(byte[] data, String key, String iv) throws NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    // Uses the same derivation as encrypt, so only a matching key string yields the original
    // bytes.
    byte[] keyBytes = WelteniaAESUtility.paddingStringWithZerotoByte(key, KEY_SIZE);
    String algorithm = decodeString((byte) encodedBytes[8], (byte) -encodedBytes[17], (byte) encodedBytes[8]).intern();
    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
    IvParameterSpec ivSpec = new IvParameterSpec(WelteniaAESUtility.paddingStringWithZerotoByte(iv, IV_SIZE));
    String transformation = decodeString((byte) -encodedBytes[19], (byte) encodedBytes[19], (byte) encodedBytes[8]).intern();
    Cipher cipher = Cipher.getInstance(transformation);
    // The cipher must be initialised before doFinal, and each call makes a new Cipher, so no state
    // carries between calls.
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
    // Processes all data in one step; a wrong key or bad padding surfaces here as
    // BadPaddingException.
    return cipher.doFinal(data);
  }

  public static byte[] encrypt(byte[] data, String key, String iv) throws NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    byte[] keyBytes = WelteniaAESUtility.paddingStringWithZerotoByte(key, KEY_SIZE);
    String algorithm = decodeString((byte) encodedBytes[8], (byte) -encodedBytes[17], (byte) encodedBytes[8]).intern();
    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
    IvParameterSpec ivSpec = new IvParameterSpec(WelteniaAESUtility.paddingStringWithZerotoByte(iv, IV_SIZE));
    String transformation = decodeString((byte) -encodedBytes[19], (byte) encodedBytes[19], (byte) encodedBytes[8]).intern();
    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
    return cipher.doFinal(data);
  }
}
