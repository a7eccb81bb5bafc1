/*
 * Issues a per-app identifier kept in private SharedPreferences: on first use a random UUID is
 * encrypted with WelteniaAES using the fixed key and IV from WelteniaAIDConst, Base64-encoded and
 * stored. Every call then decodes and decrypts the stored string and returns that result.
 */
package com.weltenia.aid;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltenia.aes.WelteniaAES;
import com.weltenia.aes.WelteniaAESUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * AID発行
 */
public class WelteniaAID {

    /**
     * Crypto and encoding failures are thrown to the caller, not handled; since the save comes
     * after encryption, a failed encryption stores nothing.
     */
    public static String getWelteniaAID(Context c) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, UnsupportedEncodingException {
        String aid = null;
        SharedPreferences pref = null;

        pref = c.getSharedPreferences(WelteniaAIDConst.AID, Context.MODE_PRIVATE);

        // A null default marks the identifier as not yet issued, and any stored string skips
        // generation.
        aid = pref.getString(WelteniaAIDConst.AID_CHARA, null);

        // 未発行なら UUID を生成し、暗号化して保存する
        if (aid == null) {
            aid = UUID.randomUUID().toString();

            byte[] b = WelteniaAESUtility.decodeToByteByUTF8(aid); // UUID は必ず UTF-8 エンコードされる

            byte[] encrypt = null;

            encrypt = WelteniaAES.encrypt(b, WelteniaAIDConst.AID_AES_KEY, WelteniaAIDConst.AID_AES_IV);

            aid = WelteniaAESUtility.encodeToStringByBase64(encrypt);

            SharedPreferences.Editor editor = null;

            editor = pref.edit();
            editor.putString(WelteniaAIDConst.AID_CHARA, aid);
            // apply commits in the background and reports no failure, so the local aid is used
            // below either way.
            editor.apply();
        }

        byte[] decodeB64 = null;

        // Both paths join here, so a newly issued value also goes through decryption before being
        // returned.
        decodeB64 = WelteniaAESUtility.decodeToByteByBase64(aid);

        return WelteniaAESUtility.encodeToStringByUTF8(WelteniaAES.decrypt(decodeB64, WelteniaAIDConst.AID_AES_KEY, WelteniaAIDConst.AID_AES_IV));
    }
}
