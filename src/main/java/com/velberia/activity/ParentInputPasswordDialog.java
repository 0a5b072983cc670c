/*
 * A four-digit keypad dialog that blocks a screen until the lock password is typed. Each digit key
 * appends to resultParent and raises numberPositionParent, and the four square indicators are
 * repainted to show how many digits are in. On the fourth digit the entry is compared with the
 * facade's stored lock password: a match dismisses the dialog, while a mismatch shows an error
 * toast and clears the entry. The top button, relabeled with a re-login caption, clears facade
 * data and opens Login instead, and the Back key only shows a toast.
 */
package com.velberia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.filesystem.Facade;

import java.util.Timer;

public class ParentInputPasswordDialog extends Dialog implements android.view.View.OnClickListener {

	private final String INPUT_PASSWORD = "请输入密码";
	private int width;
	private int height;
	Button buttonBack;
	TextView changeclose_textView_top;
	TextView changeclose_inputpassword;
	ImageView changeclose_imageView_01;
	ImageView changeclose_imageView_02;
	ImageView changeclose_imageView_03;
	ImageView changeclose_imageView_04;
	Button buttonKeyBoard0;
	Button buttonKeyBoard1;
	Button buttonKeyBoard2;
	Button buttonKeyBoard3;
	Button buttonKeyBoard4;
	Button buttonKeyBoard5;
	Button buttonKeyBoard6;
	Button buttonKeyBoard7;
	Button buttonKeyBoard8;
	Button buttonKeyBoard9;
	Button buttonKeyBoardDel;
	Facade facade;
	protected static final String INPUT_METHOD_SERVICE = null;
	Timer timer = new Timer();
	/**
	 * Digits typed so far; its length matches numberPositionParent, except after a correct entry,
	 * when only the count is reset.
	 */
	String resultParent = "";
	/**
	 * Count of digits entered, from 0 to 4; reaching 4 triggers the check and resets it to 0.
	 */
	int numberPositionParent = 0;
	/**
	 * Used for resources, toasts, reading the stored password and starting Login.
	 */
	Context context;
	
	public ParentInputPasswordDialog(Context context,
			int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_changecloselockpassword);

		loadUI();
	}

	/**
	 * Called when the dialog is dismissed; each dialog is shown once (ParentPassLockActivity builds
	 * a new one each time), so its timer ends here.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		timer.cancel();
	}

	private void loadUI() {
		// Views must be found before labels and listeners are set, hence this order.
		initView();
		initData();
		setView();
		
	}
	
	private void initData() {
		facade = Facade.getInstances();
		// Relabels the top button, whose click logs out rather than going back.
		buttonBack.setText("重新登陆");
		
	}

	private void initView() {
		buttonBack = (Button) findViewById(R.id.changeclose_button_back);
		changeclose_textView_top = (TextView) findViewById(R.id.changeclose_textView_top);
		changeclose_inputpassword = (TextView) findViewById(R.id.changeclose_inputpassword);
		changeclose_imageView_01 = (ImageView) findViewById(R.id.changeclose_imageView_01);
		changeclose_imageView_02 = (ImageView) findViewById(R.id.changeclose_imageView_02);
		changeclose_imageView_03 = (ImageView) findViewById(R.id.changeclose_imageView_03);
		changeclose_imageView_04 = (ImageView) findViewById(R.id.changeclose_imageView_04);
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
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnUpFolder();

			}
		});
		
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
		
	}
	
	private void parentPassLockactionDo() {
		Facade facade = Facade.getInstances();
		String inputPassword = facade.getLockPassword(context);
		// A null stored password never matches, since String.equals(null) is false.
		if (resultParent.equals(inputPassword)) {
			// Correct code: the dialog closes and uncovers the activity under it.
			dismiss();
		} else {
			Toast.makeText(context, "输入密码错误", 1000).show();
			// Wrong code: clears the digits and all four indicators so entry starts over.
			refreshParentPassLock();
		}
	}
	
	private void refreshParentPassLock() {
		resultParent = "";
		changeclose_imageView_01.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
		changeclose_imageView_02.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
		changeclose_imageView_03.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
		changeclose_imageView_04.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
	}
	
	
	/**
	 * Each press first updates the digit state, then the loop below repaints the indicators. Every
	 * pass repaints all four squares, so only the last pass, where i equals numberPositionParent,
	 * decides the final look. For example, after three digits the passes run i = 0..3 and leave
	 * the first three squares black.
	 */
	@Override
	public void onClick(View v) {
		if (v == buttonKeyBoard0) {
			resultParent = resultParent + "0";
			numberPositionParent++;
		} else if (v == buttonKeyBoard1) {
			resultParent = resultParent + "1";
			numberPositionParent++;
		} else if (v == buttonKeyBoard2) {
			resultParent = resultParent + "2";
			numberPositionParent++;
		} else if (v == buttonKeyBoard3) {
			resultParent = resultParent + "3";
			numberPositionParent++;
		} else if (v == buttonKeyBoard4) {
			resultParent = resultParent + "4";
			numberPositionParent++;
		} else if (v == buttonKeyBoard5) {
			resultParent = resultParent + "5";
			numberPositionParent++;
		} else if (v == buttonKeyBoard6) {
			resultParent = resultParent + "6";
			numberPositionParent++;
		} else if (v == buttonKeyBoard7) {
			resultParent = resultParent + "7";
			numberPositionParent++;
		} else if (v == buttonKeyBoard8) {
			resultParent = resultParent + "8";
			numberPositionParent++;
		} else if (v == buttonKeyBoard9) {
			resultParent = resultParent + "9";
			numberPositionParent++;
		} else if (v == buttonKeyBoardDel) {
			// Delete on an empty entry does nothing, so the count never drops below 0.
			if (resultParent.length() > 0) {
				System.out.println("resultParent.length()==>" + resultParent.length());
				numberPositionParent--;
				// Drops the last digit by cutting to the new count, for example "123" with count 3
				// becomes count 2 and "12".
				resultParent = resultParent.substring(0, numberPositionParent);
			}	
		}
		for (int i = 0; i <= numberPositionParent; i++) {
			if (i == 0) {
				changeclose_imageView_01.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
				changeclose_imageView_02.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
				changeclose_imageView_03.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
				changeclose_imageView_04.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
			} else if (i == 1) {
				changeclose_imageView_01.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
				changeclose_imageView_03.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
				changeclose_imageView_04.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
			} else if (i == 2){
				changeclose_imageView_01.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_03.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
				changeclose_imageView_04.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
			} else if (i == 3) {
				changeclose_imageView_01.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_03.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_04.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness));
			} else if (i == 4) {
				changeclose_imageView_01.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_02.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_03.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				changeclose_imageView_04.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_squareness_black));
				// Resetting the count to 0 also ends the loop, because i is then past the bound.
				// The check runs only after all four squares are black.
				numberPositionParent = 0;
				parentPassLockactionDo();	//家长锁判断
			}
			
		}
	}


	private void returnUpFolder() {
		// Clears facade data, then opens Login; the dialog is not dismissed here.
		facade.cleanData(context);
		Intent intent = new Intent(context, Login.class);
		context.startActivity(intent);
	}
	
	private void getFocus(View autoTextView) {
		autoTextView.setFocusable(true);
		autoTextView.requestFocus();
		autoTextView.setFocusableInTouchMode(true);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is not passed on to Dialog's own key handling; the only effect is a toast saying
		// the press does nothing.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
				Toast.makeText(context, "对不起，当前你点击无效", 1000).show();
			}
			return false;
	}
}
