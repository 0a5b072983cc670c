/*
 * Splash screen that waits one second on a background thread, then decides where to go. If the
 * network check reports DATA_DISCONNECTED, it posts that code to mHandler. Otherwise, when Facade
 * says to log in automatically, it runs autoLogin. On success it saves the info and opens
 * ListActivity directly from the worker thread; on failure it posts the code. Without auto-login
 * it opens Login. mHandler shows a toast for each known error and then forwards to Login.
 */
package com.velberia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velberia.filesystem.Facade;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.util.NetWorkCheck;

public class Logo extends Activity {
	/**
	 * Dialog id shared by showDialog in mHandler and the switch in onCreateDialog.
	 */
	private static final int NETWORK_ERROR = 0x01;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		isAutoActivity();
		ApplicationManager.getInstance().addActivity(this);
	}

	private void isAutoActivity() {
		new Thread() {
			public void run() {
				try {
					// Keeps the logo visible for at least one second before any check; an
					// interrupt is only printed and the checks still run.
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// DATA_DISCONNECTED from isConnect is sent on as the message, which mHandler handles
				// as the network-error case.
				if (Constants.DATA_DISCONNECTED == NetWorkCheck.getInstances().isConnect(Logo.this)) {
					Message msg = mHandler.obtainMessage();
					msg.arg1 = Constants.DATA_DISCONNECTED;
					msg.sendToTarget();
				} else if (true == Facade.getInstances().isAutoLogin(Logo.this)) {
					int tempResult = Facade.getInstances()
							.autoLogin(Logo.this);
					if (tempResult == Constants.SUCCESS) {
						// Auto-login info is saved again after a successful automatic login,
						// before leaving for ListActivity.
						Facade.getInstances().saveInfoForAutoLogin(Logo.this);
						Intent i = new Intent(Logo.this, ListActivity.class);
						startActivity(i);
						Logo.this.finish();
					} else {

						// The failure code is passed on so mHandler can show the matching toast
						// before opening Login.
						Message msg = mHandler.obtainMessage();
						msg.arg1 = tempResult;
						msg.sendToTarget();
					}
				} else {
					Intent i = new Intent(Logo.this, Login.class);
					startActivity(i);
					Logo.this.finish();
				}
			};
		}.start();
		return;
	}

	/**
	 * Every branch ends by opening Login and finishing this activity; the network-error one does so
	 * when its dialog is confirmed.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Intent i = new Intent(Logo.this, Login.class);
			switch (msg.arg1) {
			case Constants.DATA_DISCONNECTED:
				showDialog(NETWORK_ERROR);
				break;
			case Constants.USER_NOT_EXISTS:
				Toast.makeText(Logo.this, "用户名不存在！", Toast.LENGTH_SHORT).show();
				startActivity(i);
				Logo.this.finish();
				break;
			case Constants.WRONG_PASSWORD:
				Toast.makeText(Logo.this, "密码错误！", Toast.LENGTH_SHORT).show();
				startActivity(i);
				Logo.this.finish();
				break;
			case Constants.SERVER_ERROR:
				Toast.makeText(Logo.this, "服务器出错！", Toast.LENGTH_SHORT).show();
				startActivity(i);
				Logo.this.finish();
				break;
			case Constants.INVALID_TOKEN:
				Toast.makeText(Logo.this, "验证不合法！", Toast.LENGTH_SHORT).show();
				startActivity(i);
				Logo.this.finish();
				break;
			default:
				startActivity(i);
				Logo.this.finish();
				break;
			}
		}
	};

	/**
	 * The one-argument form is the one showDialog(int) reaches; confirming the network dialog
	 * opens Login rather than staying on the splash screen.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		switch (id) {
		case NETWORK_ERROR:
			b.setMessage("网络出现错误");
			b.setTitle("提示");
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startActivity(new Intent(Logo.this, Login.class));
					Logo.this.finish();
				}
			});
			return b.create();
		}
		return super.onCreateDialog(id);
	}
}
