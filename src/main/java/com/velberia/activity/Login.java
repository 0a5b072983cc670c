/*
 * Shows a username/password login form whose username field is prefilled from SharedPreferences.
 * Pressing the button opens a progress dialog and runs the login on a background thread. On
 * success that thread stores the username, and saves auto-login info if the checkbox is ticked. It
 * then posts the result code to mHandler, which dismisses the dialog and either opens ListActivity
 * or shows a toast for the error. Focus changes hide or show the field labels and move the login
 * button between two layout positions. The back key opens an exit confirmation instead of leaving
 * at once.
 */
package com.velberia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.filesystem.Facade;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.util.SharedPreferencesUtil;

public class Login extends Activity {

	TextView login_textView_userName;
	TextView login_textView_password;
	EditText login_editText_password;
	EditText login_editText_userName;
	Button login_button_login;
	CheckBox login_checkBox;
	Spinner login_spinner_server;
	TextView login_textView_server;
	ScrollView login_scrollView = null;

	private final static String TAG = "Login";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; EXIT is 0x01 + 1 = 2, so
	 * the two ids never collide.
	 */
	private static final int NETWORK_ERROR = 0x01;
	private static final int EXIT = NETWORK_ERROR + 1;

	/**
	 * Created by the login click, then dismissed by mHandler when the result arrives and by
	 * onDestroy.
	 */
	ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initView's findViewById calls, and initView must fill
		// the fields before setView attaches listeners to them.
		setContentView(R.layout.login);
		initView();
		setView();
		ApplicationManager.getInstance().addActivity(this);
	}

	private void initView() {
		login_button_login = (Button) findViewById(R.id.login_button_login);
		login_editText_userName = (EditText) findViewById(R.id.login_editText_userName);
		login_editText_password = (EditText) findViewById(R.id.login_editText_password);
		login_textView_userName = (TextView) findViewById(R.id.login_textView_userName);
		login_textView_password = (TextView) findViewById(R.id.login_textView_password);
		login_textView_server = (TextView) findViewById(R.id.login_textView_server);
		login_checkBox = (CheckBox) findViewById(R.id.login_checkBox);
		login_spinner_server = (Spinner) findViewById(R.id.login_spinner_server);
		login_scrollView = (ScrollView) findViewById(R.id.login_scrollView);
		// Giving the button focus at start keeps both text fields unfocused, so their listeners do
		// not hide the labels until the user taps a field.
		login_button_login.setFocusable(true);
		login_button_login.requestFocus();
		login_button_login.setFocusableInTouchMode(true);
		loginBtnButtomOrRight(true);
	}

	private void setView() {
		SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(
				this);
		// Username written by the login thread after the last successful login.
		String value = sharedPreferencesUtil.getString("username");
		login_editText_userName.setText(value);
		login_button_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The dialog is shown before the thread starts, so pd is set by the time mHandler
				// dismisses it.
				pd = ProgressDialog.show(Login.this,
						getString(R.string.dlg_login_wait_title),
						getString(R.string.dlg_login_wait_msg));
				loginProgressThread();
			}
		});
		// The focus flag is ignored, so gaining or losing focus on either text field hides the
		// labels and moves the button to the right-aligned position.
		login_editText_userName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				focusOnEditText(true);
				loginBtnButtomOrRight(false);
			}

		});
		login_editText_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View arg0, boolean arg1) {
				focusOnEditText(true);
				loginBtnButtomOrRight(false);
			}

		});
		// Whenever the button's focus changes, the labels return, the keyboard closes and the
		// button goes back under the checkbox, centered.
		login_button_login.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View arg0, boolean arg1) {
				focusOnEditText(false);

				closeKeyBoard();
				loginBtnButtomOrRight(true);
			}
		});

		// Ticking the checkbox or choosing a server puts the form back in its resting layout and
		// hands focus back to the button.
		login_checkBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				closeKeyBoard();
				focusOnEditText(false);
				loginBtnButtomOrRight(true);
				login_button_login.requestFocus();
			}
		});

		login_spinner_server
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						closeKeyBoard();
						focusOnEditText(false);
						loginBtnButtomOrRight(true);
						login_button_login.requestFocus();
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						closeKeyBoard();
						focusOnEditText(false);
						loginBtnButtomOrRight(true);
						login_button_login.requestFocus();
					}
				});
	}

	private void loginProgressThread() {
		new Thread() {
			public void run() {

				String userName = login_editText_userName.getText().toString();
				String passWord = login_editText_password.getText().toString();
				boolean isAutoLogin = false;
				isAutoLogin = login_checkBox.isChecked();

				// Blocks this worker thread until Facade returns one of the Constants result
				// codes.
				int tempResult = Facade.getInstances().login(Login.this,
						userName, passWord);
				// Only a SUCCESS result stores the username, so a failed attempt leaves the
				// previously saved name in place.
				if (Constants.SUCCESS == tempResult) {
					SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(
							Login.this);
					sharedPreferencesUtil.putString("username", userName); 
					if (isAutoLogin) {
						Facade.getInstances().saveInfoForAutoLogin(Login.this);
					}
				}
				// The code is posted for every outcome, so the handler always runs and the
				// progress dialog is always dismissed.
				Message msg = mHandler.obtainMessage();
				msg.arg1 = tempResult;
				mHandler.sendMessage(msg);
			};
		}.start();
		return;
	}

	/**
	 * Created as a field initializer while the activity is being built on the main thread, so
	 * handleMessage runs there and may touch views and start activities.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();
			int result = msg.arg1;
			switch (result) {
			case Constants.SUCCESS:
				Intent i = new Intent(Login.this, ListActivity.class);
				startActivity(i);
				// Finishing removes the login screen from the back stack, so back in ListActivity
				// does not return here.
				Login.this.finish();
				break;
			case Constants.USER_NOT_EXISTS:
				Toast.makeText(Login.this, "用户名不存在！", Toast.LENGTH_SHORT).show();
				break;
			case Constants.WRONG_PASSWORD:
				Toast.makeText(Login.this, "密码错误！", Toast.LENGTH_SHORT).show();
				break;
			case Constants.SERVER_ERROR:
				Toast.makeText(Login.this, "服务器出错！", Toast.LENGTH_SHORT).show();
				break;
			case Constants.INVALID_TOKEN:
				Toast.makeText(Login.this, "验证不合法！", Toast.LENGTH_SHORT).show();
				break;
			// Any code not matched above gets the generic unknown-error toast.
			default:
				Toast.makeText(Login.this, "未知错误！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Builds dialogs lazily by id; NETWORK_ERROR's single button and EXIT's positive button both
	 * finish the activity, while EXIT's negative button only dismisses. Unknown ids fall through
	 * to the superclass.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		switch (id) {
		case NETWORK_ERROR:
			b.setMessage("网络出现错误");
			b.setTitle("提示");
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Login.this.finish();
				}
			});
			return b.create();
		case EXIT:
			b.setMessage("确定要退出吗?");
			b.setTitle("提示");
			b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Login.this.finish();
				}
			});
			b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return b.create();
		default:
			break;
		}
		return super.onCreateDialog(id, args);
	}

	/**
	 * The progress dialog goes with this screen's window, so a result that arrives after the
	 * screen is gone, for example after a rotation, finds it already dismissed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null) {
			pd.dismiss();
		}
	}

	private void closeKeyBoard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields are hidden by their own window token, so the keyboard closes whichever field
		// opened it.
		im.hideSoftInputFromWindow(login_editText_userName.getWindowToken(), 0);
		im.hideSoftInputFromWindow(login_editText_password.getWindowToken(), 0);
	}

	/**
	 * true hides the three field labels, leaving room while typing; false shows them again.
	 */
	private void focusOnEditText(boolean boo) {
		if (boo) {
			login_textView_userName.setVisibility(View.GONE);
			login_textView_password.setVisibility(View.GONE);
			login_textView_server.setVisibility(View.GONE);
		} else {
			login_textView_userName.setVisibility(View.VISIBLE);
			login_textView_password.setVisibility(View.VISIBLE);
			login_textView_server.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * false places the button, 100 px wide, below the spinner and right-aligned; true places it
	 * below the checkbox and centered horizontally.
	 */
	private void loginBtnButtomOrRight(boolean boo) {
		if (!boo) {
			RelativeLayout.LayoutParams emotionBtnParams = new RelativeLayout.LayoutParams(
					100, RelativeLayout.LayoutParams.WRAP_CONTENT);
			emotionBtnParams.addRule(RelativeLayout.BELOW,
					R.id.login_spinner_server);
			emotionBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			login_button_login.setLayoutParams(emotionBtnParams);
		} else {
			RelativeLayout.LayoutParams emotionBtnParams = new RelativeLayout.LayoutParams(
					100, RelativeLayout.LayoutParams.WRAP_CONTENT);
			emotionBtnParams.addRule(RelativeLayout.BELOW,
					R.id.login_checkBox);
			emotionBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			login_button_login.setLayoutParams(emotionBtnParams);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) opens the EXIT dialog. super.onKeyDown is
		// never called, so leaving goes through that dialog's confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showDialog(EXIT);
			return false;
		}
		return false;
	}
}
