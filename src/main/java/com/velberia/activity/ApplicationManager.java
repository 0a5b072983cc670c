/*
 * Keeps one process-wide list of the screens that register themselves, so the exit action can
 * finish them all at once; getInstance, addActivity and exit are all synchronized on the same
 * object.
 */
package com.velberia.activity;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录程序打开的Activity，退出程序时全部关闭
 */
public class ApplicationManager {

	private static ApplicationManager instance;

	private List<Activity> activities = new LinkedList<Activity>();

	private ApplicationManager() {
	}

	public static synchronized ApplicationManager getInstance() {
		if (instance == null) {
			instance = new ApplicationManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * 关闭所有Activity
	 */
	public synchronized void exit() {
		for (Activity activity : activities) {
			// Screens already finishing are skipped so finish is not called on them twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
