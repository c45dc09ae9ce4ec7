/*
 * Encrypts text with AES under a key built into the class and returns the result as Base64.
 */
package cn.torralor.exitpage.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under the key shared with the collector, as Base64 text.
 */
public class Encryptor {
    /**
     * Its UTF-8 bytes are the AES key, so its length must stay at 16, 24 or 32 bytes.
     */
    private static final String KEY = "tOrRaLoR-ExItPgE";

    /**
     * Without urlSafe, the output may contain + and /. With urlSafe, these become - and _. NO_WRAP
     * keeps the output on one line.
     */
    public String encrypt(String text, boolean urlSafe) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
    }
}
