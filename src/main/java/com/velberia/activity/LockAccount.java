/*
 * Settings screen for the passcode lock. setView reads the lock flag and timeout from Facade and
 * redraws the buttons; the open/close and change buttons launch ChangeClosePasswordLock with a
 * request code, and onActivityResult turns the lock off only on a confirmed close before
 * redrawing. isFromPasswordLock is set just before that launch, so the onRestart that follows
 * skips the parent's onReturnActivity once.
 */
package com.velberia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.velberia.filesystem.Facade;

/**
 * 密码锁设置：打开或关闭密码锁、更改密码、设置离开多久后需要输入密码
 */
public class LockAccount extends ParentPassLockActivity implements View.OnClickListener {

	/**
	 * 离开多久后需要密码（毫秒），-1为从不
	 */
	private static final long[] TIME_OUTS = { 0, 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, 30 * 60 * 1000, -1 };
	/**
	 * Parallel to TIME_OUTS: the label at index i names the delay at index i, and the dialog's
	 * which index picks from both arrays.
	 */
	private static final int[] TIME_OUT_NAMES = { R.string.immediately, R.string.oneminutelater,
			R.string.fiveminutelater, R.string.tenminutelater, R.string.thirtyminutelater, R.string.never };

	Button buttonBack, buttonOpenPasswordLock, buttonChangePasswordLock, buttonNeedPasswordTime;
	Facade facade;
	/**
	 * 从ChangeClosePasswordLock返回时为true，此时onRestart不弹出密码框
	 */
	boolean isFromPasswordLock = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_lockaccount);
		facade = Facade.getInstances();
		buttonBack = (Button) findViewById(R.id.lockaccount_button_back);
		buttonOpenPasswordLock = (Button) findViewById(R.id.buttonOpenPasswordLock);
		buttonChangePasswordLock = (Button) findViewById(R.id.buttonChangePasswordLock);
		buttonNeedPasswordTime = (Button) findViewById(R.id.buttonNeedPasswordTime);
		buttonBack.setOnClickListener(this);
		buttonOpenPasswordLock.setOnClickListener(this);
		buttonChangePasswordLock.setOnClickListener(this);
		buttonNeedPasswordTime.setOnClickListener(this);
		setView();
		ApplicationManager.getInstance().addActivity(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isFromPasswordLock) {
			isFromPasswordLock = false;
		} else {
			super.onReturnActivity();
		}
	}

	/**
	 * 按密码锁是否打开显示按钮
	 */
	private void setView() {
		boolean isLock = facade.getIsLock(this);
		buttonOpenPasswordLock.setText(isLock ? R.string.closepasswordlock : R.string.openpasswordlock);
		// The change and timeout actions only apply while a lock exists, so both buttons stay
		// disabled while it is off.
		buttonChangePasswordLock.setEnabled(isLock);
		buttonNeedPasswordTime.setEnabled(isLock);
		long timeOut = facade.getTimeOut(this);
		// A stored timeout not found in TIME_OUTS leaves choice at 0, so the button shows the
		// first label; for example 300000 matches index 2 and shows the five-minute label.
		int choice = 0;
		for (int i = 0; i < TIME_OUTS.length; i++) {
			if (TIME_OUTS[i] == timeOut) {
				choice = i;
			}
		}
		buttonNeedPasswordTime.setText(getString(R.string.needpasswordtime) + "  " + getString(TIME_OUT_NAMES[choice]));
	}

	@Override
	public void onClick(View v) {
		if (v == buttonBack) {
			returnUpFolder();
		} else if (v == buttonOpenPasswordLock) {
			if (facade.getIsLock(this)) {
				// Request codes: 1 closes the lock, 2 sets a new password and 3 changes it; only
				// code 1 is acted on in onActivityResult.
				startPasswordLock(R.string.closepasswordlock, R.string.inputpassword, 1);
			} else {
				startPasswordLock(R.string.setpassword, R.string.inputpassword, 2);
			}
		} else if (v == buttonChangePasswordLock) {
			startPasswordLock(R.string.changepasswordlock, R.string.inputoldpasswordagain, 3);
			// 更改完成后ChangeClosePasswordLock打开新的LockAccount
			finish();
		} else if (v == buttonNeedPasswordTime) {
			String[] names = new String[TIME_OUT_NAMES.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = getString(TIME_OUT_NAMES[i]);
			}
			new AlertDialog.Builder(this).setTitle(R.string.needpasswordtime)
					.setItems(names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped row, and names was built in TIME_OUT_NAMES
							// order, so it indexes TIME_OUTS directly.
							facade.setTimeOut(TIME_OUTS[which], LockAccount.this);
							setView();
						}
					}).show();
		}
	}

	/**
	 * 打开ChangeClosePasswordLock输入四位密码，prompt决定它执行的步骤
	 */
	private void startPasswordLock(int pageTitle, int prompt, int requestCode) {
		Intent intent = new Intent(this, ChangeClosePasswordLock.class);
		intent.putExtra("pageTitle", getString(pageTitle));
		intent.putExtra("prompt", getString(prompt));
		intent.putExtra("requestCode", requestCode);
		// Set before the launch so the onRestart that follows the passcode screen clears it
		// instead of calling onReturnActivity.
		isFromPasswordLock = true;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 关闭密码锁时输入的密码正确
		if (requestCode == 1 && resultCode == 1) {
			facade.setIsLock(false, this);
		}
		// Redrawn for every request and result code, so the buttons follow whatever the lock flag
		// now holds.
		setView();
	}

	private void returnUpFolder() {
		startActivity(new Intent(this, SettingActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled and held-key repeats are ignored; false is returned
		// in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			returnUpFolder();
		}
		return false;
	}
}
