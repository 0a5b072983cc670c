/*
 * Main screen after login, with one row per root folder; a tap opens that folder's screen and
 * replaces this one. ROOT_IDS, ROOT_ACTIVITIES and ROOT_ICONS are parallel arrays, so row i uses
 * entry i of each; showList asks Facade for each root's DirEntry and turns it into one
 * SimpleAdapter row. The top-left button opens a bottom popup that refreshes the rows, goes to
 * transfers or settings, or stops Facade and finishes every registered screen.
 */
package com.velberia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.DirEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录后的主列表：我的文档、群组文档、我共享出去的文件、我收到的共享文件
 */
public class ListActivity extends ParentPassLockActivity {

	/**
	 * 各行对应的根目录ID和打开的界面
	 */
	private static final String[] ROOT_IDS = { "f_0", "g_0", "o_0", "i_0" };
	/**
	 * Indexed by list position in onItemClick, so it must keep the same length and order as
	 * ROOT_IDS.
	 */
	private static final Class<?>[] ROOT_ACTIVITIES = { MyDocument.class, GroupDocument.class,
			SharedDocument.class, RecSharedDocument.class };
	private static final int[] ROOT_ICONS = { R.drawable.image_icon_folder, R.drawable.image_icon_folder,
			R.drawable.image_icon_folder_share, R.drawable.image_icon_folder_share };

	ListView listView;
	Facade facade;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		facade = Facade.getInstances();
		listView = (ListView) findViewById(R.id.list_listView_center);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes ROOT_ACTIVITIES directly, which holds because showList adds
				// exactly one row per root, in array order.
				startActivity(new Intent(ListActivity.this, ROOT_ACTIVITIES[position]));
				ListActivity.this.finish();
			}
		});
		findViewById(R.id.list_imageView_topLeft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupWindow();
			}
		});
		showList();
		// Registered so the popup's exit item can finish this screen together with the others.
		ApplicationManager.getInstance().addActivity(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Calls the parent's onReturnActivity on every restart; unlike LockAccount, no case here
		// skips it.
		super.onReturnActivity();
	}

	private void showList() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < ROOT_IDS.length; i++) {
			// A null entry, for a root Facade cannot supply, gives a row with an empty name
			// instead of failing.
			DirEntry dirEntry = facade.getDirEntry(ROOT_IDS[i], this);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("list_item_imageView", ROOT_ICONS[i]);
			map.put("list_item_textView", dirEntry == null ? "" : dirEntry.getFname());
			map.put("list_item_right", R.drawable.image_arrow_right);
			data.add(map);
		}
		listView.setAdapter(new SimpleAdapter(this, data, R.layout.list_item,
				new String[] { "list_item_imageView", "list_item_textView", "list_item_right" },
				new int[] { R.id.list_item_imageView, R.id.list_item_textView, R.id.list_item_right }));
	}

	private void showPopupWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.list_popwindow, null);
		// The last argument makes the popup focusable so it takes touches and keys; together with
		// the empty BitmapDrawable background set below, a touch outside the popup dismisses it.
		final PopupWindow mPopupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {
				mPopupWindow.dismiss();
				switch (view.getId()) {
				case R.id.list_popWindow_refresh:
					// 重新请求各根目录，列表用刷新后的名称重建
					for (String rootId : ROOT_IDS) {
						facade.requestDirEntry(rootId, ListActivity.this);
					}
					// The rows are rebuilt on this thread straight after the requests are issued,
					// from whatever getDirEntry then returns.
					showList();
					break;
				case R.id.list_popWindow_transport:
					startActivity(new Intent(ListActivity.this, UploadManage.class));
					ListActivity.this.finish();
					break;
				case R.id.list_popWindow_setting:
					startActivity(new Intent(ListActivity.this, SettingActivity.class));
					ListActivity.this.finish();
					break;
				case R.id.list_popWindow_exit:
					// Facade is stopped before the screens finish, while this activity is still a
					// live context to pass in.
					facade.stop(ListActivity.this);
					ApplicationManager.getInstance().exit();
					break;
				}
			}
		};
		v.findViewById(R.id.list_popWindow_refresh).setOnClickListener(listener);
		v.findViewById(R.id.list_popWindow_transport).setOnClickListener(listener);
		v.findViewById(R.id.list_popWindow_setting).setOnClickListener(listener);
		v.findViewById(R.id.list_popWindow_exit).setOnClickListener(listener);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.list_listView_center), Gravity.BOTTOM, 0, 0);
	}
}
