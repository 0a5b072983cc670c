/*
 * Loads the current user's account details from the facade when the screen is created and passes
 * them to setViewName as strings; the back key returns to SettingActivity.
 */
package com.velberia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.User;

/**
 * 类名：UserInfoActivity
 * 作用描述：用户信息主activity
 */
public class UserInfoActivity extends ParentPassLockActivity {
	
	
	
	Facade facade;
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_userinfo);
		// 调用各方法
		initView();
		setView();
		initData();
		ApplicationManager.getInstance().addActivity(this);
	}

	/**
	 * 方法名：initView 作用描述：获取布局 参数描述： 返回值描述：
	 */
	private void initView() {
	

	}

	/**
	 * 作用描述：控件设置监听事件
	 */
	private void setView() {
		
	}

	/**
	 * 方法名：initData 作用描述：初始化数据
	 */
	private void initData() {
		facade = Facade.getInstances();
		
		// Each value is converted with String.valueOf, so the online flag becomes "true" or
		// "false" and each capacity becomes its decimal text. getUser must return a user object,
		// or the first getter throws.
		User user=facade.getUser();
		String userName=user.getUsername();
		String mail=user.getEmail();
		String department=user.getDepartment();
		String online=String.valueOf(user.isOnline());
		String remainingCapacity=String.valueOf(user.getRemainingCapacity());
		String TotalCapacity=String.valueOf(user.getTotalCapacity());
		String userdCapacity=String.valueOf(user.getUsedCapacity());
		
		setViewName(userName, mail, department, online, remainingCapacity, TotalCapacity, userdCapacity);
	}
	
	
	private void setViewName(String userName,String mail,String department,String online,String remainingCapacity,String TotalCapacity,String userdCapacity){
		
		
	}
	
	/**
	 * 方法名：onKeyDown 作用描述：手机物理按建监听重写，监听按下是否是返回建 参数描述：KeyEvent.KEYCODE_BACK，按下
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press navigates to SettingActivity and finishes this activity; the
		// method returns false in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			returnUpFolder();
		}

		return false;

	}

	/**
	 * 方法名：returnUpFolder 作用描述：返回上一次文件夹。 参数描述：无 返回值描述：无
	 */
	private void returnUpFolder() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		finish();

	}

	

}
