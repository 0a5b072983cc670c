/*
 * Thin wrapper over one private preferences file named filesystem: each put commits at once, and
 * each get returns null, 0 or false for a missing key.
 */
package com.velberia.filesystem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的设置和登录信息
 */
public class SharedPreferencesUtil {

	private static final String NAME = "filesystem";

	private SharedPreferences sp;

	public SharedPreferencesUtil(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return sp.getString(key, null);
	}

	public void putString(String key, String value) {
		// commit writes synchronously on the calling thread and returns only once the file is
		// updated.
		sp.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		return sp.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return sp.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void clean() {
		// Removes every key in the file, so all later gets return their defaults.
		sp.edit().clear().commit();
	}
}
