/*
 * Horizontal progress dialog titled with a file name; the max is 100, so callers set progress as a
 * percentage, and back does not cancel it.
 */
package com.velberia.activity.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载文件时的进度框，标题为文件名，显示百分比
 */
public class UProgressDialogDown extends ProgressDialog {

	public UProgressDialogDown(Context context, String name) {
		super(context);
		setTitle(name);
		setMessage("正在下载...");
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(100);
		setCancelable(false);
	}
}
