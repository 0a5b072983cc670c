/*
 * Streams a file through SHA-1 in 8 KB chunks and returns the digest as 40 upper-case hex
 * characters, or an empty string on any failure.
 */
package com.velberia.filesystem.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Sha1Util {

	/**
	 * 文件的SHA-1，大写十六进制；读不到文件时返回空串
	 */
	public static String getFileSha1(String path) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			InputStream in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02X pads each byte to two digits, so a byte of 10 becomes 0A and a byte of -1
				// becomes FF.
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
