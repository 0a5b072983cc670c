/*
 * Small helpers for server calls: UTF-8 URL encoding, reading a whole GET response as text, and
 * opening plain or POST connections. Errors are logged under the URLUtil tag and turned into an
 * empty string or null instead of being thrown.
 */
package com.velberia.filesystem.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * 访问服务器的URL工具类
 */
public class URLUtil {

	private static final String TAG = "URLUtil";

	private static final String CHARSET = "UTF-8";

	public static String urlEncoder(String text) {
		try {
			return URLEncoder.encode(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * 以GET方式访问urlPath，返回应答的正文；出错时返回空串
	 */
	public static String getContent(String urlPath) {
		try {
			// A null connection from getUrlConnection fails here and lands in the catch, which
			// gives the empty result.
			InputStream in = getUrlConnection(urlPath).getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The bytes are collected first and decoded once, so a multi-byte character split
			// across two reads stays intact.
			return out.toString(CHARSET);
		} catch (Exception e) {
			Log.e(TAG, "getContent fail: " + urlPath + " " + e);
			return "";
		}
	}

	public static URLConnection getUrlConnection(String urlPath) {
		try {
			return new URL(urlPath).openConnection();
		} catch (Exception e) {
			Log.e(TAG, "getUrlConnection fail: " + urlPath + " " + e);
			return null;
		}
	}

	/**
	 * 返回一个可写入POST正文的连接
	 */
	public static URLConnection getPostUrlConnection(String urlPath) {
		HttpURLConnection conn = (HttpURLConnection) getUrlConnection(urlPath);
		if (conn != null) {
			try {
				// These settings have to be made before the connection is opened, which is why
				// callers get it back unconnected.
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
			} catch (Exception e) {
				Log.e(TAG, "getPostUrlConnection fail: " + urlPath + " " + e);
				return null;
			}
		}
		return conn;
	}
}
