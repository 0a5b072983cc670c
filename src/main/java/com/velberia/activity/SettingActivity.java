/*
 * Settings screen. A center list shows the user name, the account-lock state and account
 * switching, and a bottom list holds help, feedback and about entries that only show toasts. Click
 * handlers switch on the row position, so their cases must follow the order in which getCenterData
 * and getBottomData add rows. The back button and the back key both return to ListActivity and
 * finish this activity.
 */
package com.velberia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.velberia.filesystem.Facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends ParentPassLockActivity {
	ListView listViewCenter;
	ListView listViewBottom;

	Button buttonBack;
	Facade facade;
	/**
	 * Lock state, set only in initData; it picks the right-hand label of the lock row.
	 */
	boolean isEnable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// initData must run before initView, because getCenterData reads isEnable while the
		// adapter is being built.
		initData();
		initView();
		setView();

		ApplicationManager.getInstance().addActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Registers this screen's layout and root layout id with the facade on each stop, as
		// RecSharedDocument does.
		Facade.getInstances().setParentLayout(R.layout.setting, this);
		Facade.getInstances().setParentLayoutId(R.id.setting_LiearLayout, this);
	}

	private void initData() {
		facade = Facade.getInstances();
		isEnable = Facade.getInstances().getIsLock(SettingActivity.this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		super.onReturnActivity();
	}

	private void initView() {
		listViewCenter = (ListView) findViewById(R.id.setting_listView_center);
		listViewBottom = (ListView) findViewById(R.id.setting_listView_bottom);
		buttonBack = (Button) findViewById(R.id.setting_button_back);

		SimpleAdapter listCenterAdapter = new SimpleAdapter(this,
				getCenterData(), R.layout.setting_center_item, new String[] {
						"setting_center_item_textViewLeft",
						"setting_center_item_textViewRight" },
				new int[] { R.id.setting_center_item_textViewLeft,
						R.id.setting_center_item_textViewRight });

		SimpleAdapter listBottomAdapter = new SimpleAdapter(this,
				getBottomData(), R.layout.setting_bottom_item,
				new String[] { "setting_bottom_item_textView" }, new int[] { R.id.setting_bottom_item_textView });

		listViewCenter.setAdapter(listCenterAdapter);
		listViewBottom.setAdapter(listBottomAdapter);
	}

	private void setView() {
		listViewCenter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();

				// Cases match the rows of getCenterData: 0 user name, 1 account lock, 2 switch
				// account.
				switch (position) {
				case 0:
					Toast.makeText(SettingActivity.this, "用户:" + facade.getUser().getUsername(),
							1000).show();
					break;
				case 1:
					intent.setClass(SettingActivity.this, LockAccount.class);
					// 传递数据
					Bundle bundle = new Bundle();
					bundle.putBoolean("isEnable", false);// 从设置过来
					intent.putExtras(bundle);
					startActivity(intent);
					// finish() removes settings from the back stack, so it is not kept under
					// LockAccount.
					finish();
					break;
				case 2:
					// 清空表，并退出账户到登录界面
					facade.cleanData(SettingActivity.this);
					intent.setClass(SettingActivity.this, Login.class);
					startActivity(intent);
					break;
				}
			}
		});
		listViewBottom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				new Intent();

				// Positions follow getBottomData, and each row only shows a toast with its own
				// title.
				switch (position) {
				case 0:
					Toast.makeText(SettingActivity.this, "帮助", 1000).show();
					break;
				case 1:
					Toast.makeText(SettingActivity.this, "用户反馈", 1000).show();
					break;
				case 2:
					Toast.makeText(SettingActivity.this, "关于青石安全云存储", 1000)
							.show();
					break;
				}
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnUpFolder();
			}
		});

	}

	// 初始化中间listView数据
	private List<Map<String, Object>> getCenterData() {
		// Three rows in click order. The lock row's right text reads "打开" when isEnable is true
		// and "关闭" otherwise.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// 获取用户名
		Map<String, Object> map = new HashMap<String, Object>();
		String userName = Facade.getInstances().getUser().getUsername();
		map.put("setting_center_item_textViewLeft", "用户:" + userName);
		map.put("setting_center_item_textViewRight", ">");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("setting_center_item_textViewLeft", "锁定账户");

		if (isEnable) {
			map.put("setting_center_item_textViewRight", "打开     >");
		} else {
			map.put("setting_center_item_textViewRight", "关闭     >");
		}

		list.add(map);

		map = new HashMap<String, Object>();
		map.put("setting_center_item_textViewLeft", "切换账户");
		map.put("setting_center_item_textViewRight", ">");
		list.add(map);

		return list;
	}

	// 初始化下面listView数据
	private List<Map<String, Object>> getBottomData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("setting_bottom_item_textView", "帮助");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("setting_bottom_item_textView", "用户反馈");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("setting_bottom_item_textView", "关于青石安全云存储");
		list.add(map);

		return list;
	}

	/**
	 * Shared by the back button and the back key: starts ListActivity and finishes settings.
	 */
	private void returnUpFolder() {
		Intent intent = new Intent(SettingActivity.this, ListActivity.class);
		startActivity(intent);
		SettingActivity.this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press acts, so a held key opens ListActivity once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			returnUpFolder();
		}
		return false;
	}
}
