/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding, keyed by the key string's
 * UTF-8 bytes; any failure gives a null result.
 */
package com.velberia.filesystem.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密和解密文本，密文以Base64保存
 */
public class DesUtil {

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first eight bytes of the key; a shorter key throws, and the public
		// methods turn that into null.
		cipher.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}

	public static String encryption(String text, String key) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 text on one line and matches the flag that decryption
			// decodes with.
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 无法解密（如未保存过密码）时返回null
	 */
	public static String decryption(String text, String key) {
		if (text == null) {
			return null;
		}
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
