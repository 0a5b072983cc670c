/*
 * Indeterminate wait dialog titled with the given name; back cannot dismiss it, so the caller has
 * to.
 */
package com.velberia.activity.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载文件夹时的等待框，标题为文件夹名
 */
public class UProgressDialog extends ProgressDialog {

	public UProgressDialog(Context context, String name) {
		super(context);
		setTitle(name);
		setMessage("正在加载...");
		setCancelable(false);
	}
}
