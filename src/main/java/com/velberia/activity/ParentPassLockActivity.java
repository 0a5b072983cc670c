/*
 * A base activity for screens behind the lock: onStop saves data through the facade, and
 * onReturnActivity, called by subclasses from onRestart, shows a new ParentInputPasswordDialog
 * when the lock is on and the time away has reached the timeout.
 */
package com.velberia.activity;

import android.app.Activity;

import com.velberia.filesystem.Facade;

public class ParentPassLockActivity extends Activity {

	/**
	 * 离开界面时记录离开时间
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Facade.getInstances().saveData(this);
	}

	/**
	 * 回到界面时（各界面在onRestart中调用），密码锁打开且离开时间不短于设定时间（-1为从不）则弹出密码框
	 */
	protected void onReturnActivity() {
		Facade facade = Facade.getInstances();
		long timeOut = facade.getTimeOut(this);
		if (facade.getIsLock(this) && timeOut != -1
				&& System.currentTimeMillis() - facade.getLeaveTime(this) >= timeOut) {
			new ParentInputPasswordDialog(this, R.style.dialog).show();
		}
	}

}
