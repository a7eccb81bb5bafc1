/*
 * Encrypts and decrypts short strings with AES, and exchanges the ciphertext as Base64 text. The
 * key comes from the caller's key, or a fixed prefix when that is empty, joined with the device's
 * ANDROID_ID. A value encrypted here therefore decrypts only with the same key string on a device
 * with the same ID. Both ciphers are built once in the constructor and reused on every call.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * パスワードを暗号化して保持するクラス。
 * 
 */
class PasswordCipher {
	public final static String TAG = PasswordCipher.class.getSimpleName();

	private final Cipher cipherDec;
	private final Cipher cipherEnc;

	public PasswordCipher(final Context context, String key) {
		try {
			if (TextUtils.isEmpty(key)) {
				key = "mobichat-";
			}
			key += Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// SHA-1 yields 20 bytes, and the first 16 become the 128-bit AES key. getBytes uses
			// the platform's default charset.
			final byte[] rawKey = digest.digest(key.getBytes());
			final byte[] aesKey = new byte[16];
			System.arraycopy(rawKey, 0, aesKey, 0, 16);
			final SecretKeySpec k = new SecretKeySpec(aesKey, "AES");

			// Each Cipher instance is initialised for a single mode, so encryption and decryption
			// each keep their own instance.
			cipherEnc = Cipher.getInstance("AES");
			cipherEnc.init(Cipher.ENCRYPT_MODE, k);

			cipherDec = Cipher.getInstance("AES");
			cipherDec.init(Cipher.DECRYPT_MODE, k);
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (final InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (final NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	private byte[] fromB64(final String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	private String toB64(final byte[] b) {
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	/**
	 * 復号する。
	 * 
	 * @param pwd 暗号化されたパスワード
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public String decrypt(final String pwd) throws IllegalBlockSizeException,
			BadPaddingException {
		// null and empty input are returned unchanged, matching encrypt, so these values survive a
		// round trip.
		if (pwd == null || pwd.equals("")) {
			return pwd;
		}
		String v = null;
		try {
			// Any failure in Base64 decoding or decryption is logged and rethrown unchanged. A
			// RuntimeException covers, for example, text that isn't valid Base64.
			byte[] b = cipherDec.doFinal(fromB64(pwd));
			v = new String(b);

		} catch (IllegalBlockSizeException e) {
			Log.w(TAG, "failed decrypt");
			throw e;
		} catch (BadPaddingException e) {
			Log.w(TAG, "failed decrypt");
			throw e;
		} catch (RuntimeException e) {
			Log.w(TAG, "failed decrypt");
			throw e;
		}
		return v;
	}

	/**
	 * 暗号化する。
	 * 
	 * @param pwd 平文のパスワード
	 * @return 暗号化されたパスワード
	 */
	public String encrypt(final String pwd) {
		if (pwd == null || pwd.equals("")) {
			return pwd;
		}
		String v = null;
		try {
			// Base64.DEFAULT adds line breaks to the output, and decrypt's DEFAULT decoding
			// accepts them.
			v = toB64(cipherEnc.doFinal(pwd.getBytes()));

		} catch (final IllegalBlockSizeException e) {
			// Checked cipher errors are wrapped in RuntimeException, so encrypt declares no
			// exceptions.
			throw new RuntimeException(e);

		} catch (final BadPaddingException e) {
			throw new RuntimeException(e);
		}
		return v;
	}
}
