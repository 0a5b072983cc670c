/*
 * Runs a keypad screen where a four-digit lock password is typed and then checked or stored
 * through Facade, with the title and prompt taken from the intent extras. Each digit key goes to
 * onClick, which adds the digit to result and counts it in numberPosition, then repaints four
 * boxes to show how many digits are in. The fourth digit calls actionDo, which picks a step by the
 * current prompt: check and clear the stored password, store a new one, or go through old, new and
 * repeat entries to change it. onCreate must set up facade and the views before getIntentData
 * writes the title and prompt, and only then attach the listeners.
 */
package com.velberia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.filesystem.Facade;

import java.util.Timer;

/**
 * Implementing OnClickListener lets all eleven keypad buttons share the one onClick method, which
 * tells them apart by comparing the clicked view with each field.
 */
public class ChangeClosePasswordLock extends ParentPassLockActivity implements
		View.OnClickListener {

	/**
	 * The ten digit keys and Del are routed to onClick, while buttonBack gets its own listener in
	 * setView that leaves the screen.
	 */
	Button buttonBack, buttonKeyBoard0, buttonKeyBoard1, buttonKeyBoard2,
			buttonKeyBoard3, buttonKeyBoard4, buttonKeyBoard5, buttonKeyBoard6,
			buttonKeyBoard7, buttonKeyBoard8, buttonKeyBoard9,
			buttonKeyBoardDel;
	TextView changeclose_textView_top, changeclose_inputpassword;
	/**
	 * These four boxes show entry progress from left to right: the black drawable marks a typed
	 * digit and the plain drawable an empty slot.
	 */
	ImageView changeclose_imageView_01, changeclose_imageView_02,
			changeclose_imageView_03, changeclose_imageView_04;
	Facade facade;
	/*****
	 * Strng
	 *****/
	private final String CLOSE_PASSWORDLOCK = "关闭密码锁";
	/**
	 * actionDo compares prompt against these strings with equals, so the prompt extra from the
	 * caller must match one of them exactly to select a step.
	 */
	private final String CHANGE_PASSWORDLOCK = "更改密码锁";
	private final String INPUT_PASSWORD = "请输入密码";
	private final String INPUT_OLD_PASSWORD = "输入旧密码";
	private final String INPUT_NEW_PASSWORD = "输入新密码";
	private final String INPUT_PASSWORD_AGAIN = "再次输入密码";
	private final String ERROR_OLD_PASSWORD = "旧密码错误";
	private final String ERROR_NEW_PASSWORD = "新密码错误";
	/**
	 * The IDs are listed in box order, and initView binds index 0 to 3 to the first to fourth
	 * ImageView fields.
	 */
	int[] imageView_array = { R.id.changeclose_imageView_01,
			R.id.changeclose_imageView_02, R.id.changeclose_imageView_03,
			R.id.changeclose_imageView_04 };
	/****
	 * time
	 ****/
	Timer timer = new Timer();

	/*** 初始化 **/
	String prompt = "请输入密码", pageTitle = "关闭密码锁", newPassword = "", result = "";
	boolean flag = true, isEnable = false;
	/**
	 * Counts digits typed toward the current four-digit code; it is set back to 0 when the fourth
	 * digit hands the code to actionDo.
	 */
	int numberPosition = 0;
	/**
	 * Read from the extras only in the INPUT_PASSWORD step: 1 checks the typed code against the
	 * stored one and then clears it, 2 stores the typed code as the new password.
	 */
	int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_changecloselockpassword);
		// initData must come first because actionDo relies on facade, and initView must come
		// before getIntentData because setTitleAndPrompt writes into the text views it binds.
		initData();
		initView();
		getIntentData();// 接收上一个Activity传过来的参数
		setView();
		/** 退出程序 **/
		ApplicationManager.getInstance().addActivity(this);
	}

	private void initData(){
		facade = Facade.getInstances();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the Timer's background thread so it does not outlive the activity.
		timer.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		super.onReturnActivity();
	}

	/**
	 * 功能：获取从上一个Activity传过来的参数的值
	 */
	private void getIntentData() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The caller supplies pageTitle and prompt, and the prompt value decides which step of
		// actionDo the first four digits go to.
		pageTitle = bundle.getString("pageTitle");
		prompt = bundle.getString("prompt");
		setTitleAndPrompt();
	}

	/**
	 * 功能：初始化控件
	 */
	private void initView() {
		buttonBack = (Button) findViewById(R.id.changeclose_button_back);
		changeclose_textView_top = (TextView) findViewById(R.id.changeclose_textView_top);
		changeclose_inputpassword = (TextView) findViewById(R.id.changeclose_inputpassword);
		changeclose_imageView_01 = (ImageView) findViewById(imageView_array[0]);
		changeclose_imageView_02 = (ImageView) findViewById(imageView_array[1]);
		changeclose_imageView_03 = (ImageView) findViewById(imageView_array[2]);
		changeclose_imageView_04 = (ImageView) findViewById(imageView_array[3]);
		buttonKeyBoard0 = (Button) findViewById(R.id.keyboard0);
		buttonKeyBoard1 = (Button) findViewById(R.id.keyboard1);
		buttonKeyBoard2 = (Button) findViewById(R.id.keyboard2);
		buttonKeyBoard3 = (Button) findViewById(R.id.keyboard3);
		buttonKeyBoard4 = (Button) findViewById(R.id.keyboard4);
		buttonKeyBoard5 = (Button) findViewById(R.id.keyboard5);
		buttonKeyBoard6 = (Button) findViewById(R.id.keyboard6);
		buttonKeyBoard7 = (Button) findViewById(R.id.keyboard7);
		buttonKeyBoard8 = (Button) findViewById(R.id.keyboard8);
		buttonKeyBoard9 = (Button) findViewById(R.id.keyboard9);
		buttonKeyBoardDel = (Button) findViewById(R.id.keyboarddel);
	}

	private void setView() {
		buttonKeyBoard0.setOnClickListener(this);
		buttonKeyBoard1.setOnClickListener(this);
		buttonKeyBoard2.setOnClickListener(this);
		buttonKeyBoard3.setOnClickListener(this);
		buttonKeyBoard4.setOnClickListener(this);
		buttonKeyBoard5.setOnClickListener(this);
		buttonKeyBoard6.setOnClickListener(this);
		buttonKeyBoard7.setOnClickListener(this);
		buttonKeyBoard8.setOnClickListener(this);
		buttonKeyBoard9.setOnClickListener(this);
		buttonKeyBoardDel.setOnClickListener(this);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnUpFolder();
			}
		});

	}

	/**
	 * Runs once per completed four-digit entry. Change flow example: with prompt
	 * INPUT_OLD_PASSWORD and 1234 matching the stored password, the prompt moves to
	 * INPUT_NEW_PASSWORD; typing 5678 keeps it in newPassword and moves to INPUT_PASSWORD_AGAIN;
	 * typing 5678 again stores it, while 5679 shows a toast and asks for the repeat again.
	 */
	private void actionDo() {
		if (prompt.equals(INPUT_PASSWORD)) {    //动作 进入密码锁
			String inputPassword = facade.getLockPassword(this);
			Intent intent = this.getIntent();
			requestCode = intent.getExtras().getInt("requestCode");
			// The stored password is cleared only if the typed code matches it, and result code 1
			// tells the calling activity that the lock was turned off.
			if (requestCode == 1 ) {  //再次验证密码 
				if (result.equals(inputPassword)) {
					Log.e("info", "ChangeClosePassword=======>" + requestCode);
					facade.setLockPassword("", this);
					setResult(1, intent);
					finish();
				} else {
					Toast.makeText(this, "请输入密码", 1000).show();
					refresh();
				}
			} else if (requestCode == 2) {
				Log.e("info", "ChangeClosePassword=======>" + requestCode);
				Log.e("info", "当前我存入的密码是==>");
				facade.setLockPassword(result, this);
				setResult(1, intent);
				finish();
			}
		} 
		else if (prompt.equals(INPUT_OLD_PASSWORD)) { //更改密码锁
			String oldPassword = facade.getLockPassword(this);
			Log.e("info", "info==oldPassword=======");
			if (result.equals(oldPassword)) {
				// The prompt must change before refresh, so that the next four digits are handled
				// as the new password and not checked again as the old one.
				prompt = INPUT_NEW_PASSWORD;
				setTitleAndPrompt();
				refresh();
			} else {
				Toast.makeText(this, ERROR_OLD_PASSWORD, 1000).show();
				refresh();
			}
		} else if (prompt.equals(INPUT_NEW_PASSWORD)) {
			// The first entry of the new password is held here until the repeat step compares the
			// second entry with it.
			newPassword = result;
			prompt = INPUT_PASSWORD_AGAIN;
			setTitleAndPrompt();
			refresh();
		} else if (prompt.equals(INPUT_PASSWORD_AGAIN)) {
			// On a mismatch only result is cleared; newPassword and prompt stay, so the user
			// retries just the confirmation.
			if (result.equals(newPassword)) {
				facade.setLockPassword(result, this);
				pageJumpToLockAccount();
			} else {
				Toast.makeText(this, "两次输入密码不一致", 1000).show();
				refresh();
			}
		}
	}

	private void setTitleAndPrompt() {
		changeclose_textView_top.setText(pageTitle);
		changeclose_inputpassword.setText(prompt);
	}

	/**
	 * 功能：跳转到密码锁界面
	 */

	private void pageJumpToLockAccount() {
		// After a successful change this opens LockAccount and finishes, so this screen is not
		// left on the back stack.
		Intent intent = new Intent();
		intent.setClass(ChangeClosePasswordLock.this, LockAccount.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Both the on-screen back button and the hardware back key lead to LockAccount through here
	 * instead of simply popping the stack.
	 */
	private void returnUpFolder() {
		Intent intent = new Intent(this, LockAccount.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			returnUpFolder();
		}

		return false;
	}

	private void getFocus(View v) {
		v.setFocusable(true);
		v.requestFocus();
		v.setFocusableInTouchMode(true);
	}

	private void refresh() {
		// Clears the typed digits and sets all boxes to empty; numberPosition is not touched
		// because the fourth-digit path has already reset it.
		result = "";
		changeclose_imageView_01.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.image_squareness));
		changeclose_imageView_02.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.image_squareness));
		changeclose_imageView_03.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.image_squareness));
		changeclose_imageView_04.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.image_squareness));
	}

	@Override
	public void onClick(View v) {
		if (v == buttonKeyBoard0) {
			result += "0";
			numberPosition++;
		} else if (v == buttonKeyBoard1) {
			result += "1";
			numberPosition++;
		} else if (v == buttonKeyBoard2) {
			result += "2";
			numberPosition++;
		} else if (v == buttonKeyBoard3) {
			result += "3";
			numberPosition++;
		} else if (v == buttonKeyBoard4) {
			result += "4";
			numberPosition++;
		} else if (v == buttonKeyBoard5) {
			result += "5";
			numberPosition++;
		} else if (v == buttonKeyBoard6) {
			result += "6";
			numberPosition++;
		} else if (v == buttonKeyBoard7) {
			result += "7";
			numberPosition++;
		} else if (v == buttonKeyBoard8) {
			result += "8";
			numberPosition++;
		} else if (v == buttonKeyBoard9) {
			result += "9";
			numberPosition++;
		} else if (v == buttonKeyBoardDel) {

			// The counter is taken from result, since a step that ends this screen leaves the four
			// digits in result with the counter already back at 0. With an empty result, Del does
			// nothing, so the counter never drops below 0.
			if (result.length() > 0) {
				// Example: result "123" gives numberPosition 2 and result "12", so the loop below
				// stops at i = 2 and fills two boxes.
				numberPosition = result.length() - 1;
				result = result.substring(0, numberPosition);
			}
		}
		// Each pass repaints all four boxes, so only the last pass, i == numberPosition, decides
		// what is shown; after three digits the final pass at i = 3 fills the first three boxes.
		for (int i = 0; i <= numberPosition; i++) {
			if (i == 0) {
				changeclose_imageView_01.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
				changeclose_imageView_02.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
				changeclose_imageView_03.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
				changeclose_imageView_04.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
			} else if (i == 1) {
				changeclose_imageView_01.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
				changeclose_imageView_03.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
				changeclose_imageView_04.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
			} else if (i == 2) {
				changeclose_imageView_01.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_03.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
				changeclose_imageView_04.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
			} else if (i == 3) {
				changeclose_imageView_01.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_03.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_04.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness));
			} else if (i == 4) {
				changeclose_imageView_01.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_03.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_04.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.image_squareness_black));
				// The counter is reset before actionDo so the next entry starts from zero; the
				// loop then ends because i now exceeds numberPosition, and actionDo either clears
				// result through refresh or finishes the screen.
				numberPosition = 0;
				actionDo();
			}
		}
	}
	
}
