/*
 * Lets the user choose enterprise units and users to share one file with. The file is identified
 * by the "currentFileId" intent extra. onCreate binds the views, reads the id and loads the root
 * unit's direct children. It also asks the facade for the current share list, then a DownShareList
 * thread polls until that list is non-null and posts to mdownShareList, which builds the row maps
 * and installs the adapter on the UI thread. Tapping a unit toggles its expanded flag and rebuilds
 * the flat row list from the tree. Confirm, cancel, the back button and the Back key all return
 * currentFileId under result code 1 and close.
 */
package com.velberia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velberia.activity.adapter.MyDocumentShareAdapter;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.EnterpriseUnit;
import com.velberia.filesystem.bean.EnterpriseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyDocumentShareDocument extends ParentPassLockActivity{
	Button myDocument_ShareDocument_LiearLayout_button_back;
	Button mydocument_sharedocument_button_confirmshare;
	Button mydocument_sharedocument_button_cancelshare;
	ListView listView;
	MyDocumentShareAdapter adapter;
	Facade facade;
	/**
	 * Share targets the facade holds for this file; it is null until the facade has them, which
	 * DownShareList waits for, and cancel clears this same list object.
	 */
	public List<Object> listSharePeopleA;
	/**
	 * Set to the same list object as listSharePeopleA once loading ends, not to a copy.
	 */
	public List<Object> listSharePeopleB;
	/**
	 * Row maps parallel to listEnterpriseUnitAndUser, index for index, rebuilt by getData after
	 * every change to that list.
	 */
	List<Map<String, Object>> mData;
	/**
	 * Visible rows as one flat list mixing EnterpriseUnit and EnterpriseUser objects; the root
	 * unit itself is never a row.
	 */
	List<Object> listEnterpriseUnitAndUser;
	EnterpriseUnit enterpriseUnitAll;
	EnterpriseUnit enterpriseUnit0;
	Object currentEnterpriseUnitAndUser;
	String currentFileId;
	ProgressDialog pdShare;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydocument_sharedocument);
		initView();
		// Must come before initData, which passes currentFileId to both share-list calls.
		getIntentData();
		initData();
		setView();
		ApplicationManager.getInstance().addActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// After the base class has saved its data, this records the screen's layout and root view
		// id with the facade.
		facade.getInstances().setParentLayout(R.layout.mydocument_sharedocument, this);
		facade.getInstances().setParentLayoutId(R.id.myDocument_ShareDocument_LiearLayout, this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// May put the lock password dialog over this screen if the lock timeout passed while it
		// was away.
		super.onReturnActivity();
	}

	/********************************************************************************
	 * 界面控件实例化
	 *******************************************************************************/
	private void initView() {
		myDocument_ShareDocument_LiearLayout_button_back = (Button)findViewById(R.id.myDocument_ShareDocument_LiearLayout_button_back);
		listView = (ListView)findViewById(R.id.mydocument_sharedocument_listView);
		mydocument_sharedocument_button_confirmshare = (Button)findViewById(R.id.mydocument_sharedocument_button_confirmshare);
		mydocument_sharedocument_button_cancelshare = (Button)findViewById(R.id.mydocument_sharedocument_button_cancelshare);
	}
	
	/********************************************************************************
	 * 界面数据实例化
	 *******************************************************************************/
	private void initData() {
		facade = Facade.getInstances();
		listEnterpriseUnitAndUser = new ArrayList<Object>();
		enterpriseUnitAll = facade.getRootEnterpriseUnit();
		// At first only the root's first level is listed; deeper units appear when their parent is
		// tapped.
		for (int i = 0; i < enterpriseUnitAll.getChildEnterpriseUnits().size(); i++) {
			listEnterpriseUnitAndUser.add(enterpriseUnitAll.getChildEnterpriseUnits().get(i));
		}
		
		// Requests the share list, then reads whatever is cached right now; a null result is
		// filled in later by the polling thread.
		facade.requestShareToUsersByFileId(currentFileId, this);
		listSharePeopleA = facade.getShareToUsersByFileId(currentFileId);
		
		DownShareList downshareList = new DownShareList();
		// This dialog stays up until mdownShareList dismisses it.
		pdShare = ProgressDialog.show(this, "进入共享页面", "正在进入...");
		new Thread(downshareList).start();
	}
	
	
	/********************************************************************************
	 * 界面监听事件设置
	 *******************************************************************************/
	private void setView() {
		myDocument_ShareDocument_LiearLayout_button_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnUpFolder();
			}
		});
		
		mydocument_sharedocument_button_confirmshare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the selection read through the adapter class's static getter, not
				// listSharePeopleA directly.
				facade.requestShare(MyDocumentShareAdapter.getListSharePeopleA(), currentFileId, MyDocumentShareDocument.this);
				returnUpFolder();
			}
		});
		
		mydocument_sharedocument_button_cancelshare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 勾选列表即缓存中的共享对象列表，取消共享后清空，再次进入时不再显示勾选
				listSharePeopleA.clear();
				// Passes null as the target list together with the file id.
				facade.requestUnShare(null, currentFileId, MyDocumentShareDocument.this);
				returnUpFolder();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows come from the adapter, which is only set after loading has finished.
				currentEnterpriseUnitAndUser = listView.getAdapter().getItem(position);
				if (currentEnterpriseUnitAndUser instanceof EnterpriseUnit) {
					// Flips only this unit's flag, and the whole list is then rebuilt. Collapsing
					// a unit therefore hides all its descendants even if they are still marked
					// expanded, and expanding it again shows them as they were.
					initListEnterpriseChildren((EnterpriseUnit)currentEnterpriseUnitAndUser);
					// Rebuilds the visible list: each direct child of the root, followed by its
					// expanded subtree.
					listEnterpriseUnitAndUser = new ArrayList<Object>();
					for (int i = 0; i < enterpriseUnitAll.getChildEnterpriseUnits().size(); i++) {
						EnterpriseUnit en = enterpriseUnitAll.getChildEnterpriseUnits().get(i);
						listEnterpriseUnitAndUser.add(en);
						initListEnterpriseUnitAndUser(en);
					}
					// New maps so each unit's arrow follows its current flag.
					mData = getData();
					((MyDocumentShareAdapter)listView.getAdapter()).addChangeData(listEnterpriseUnitAndUser, mData);
				} else if (currentEnterpriseUnitAndUser instanceof EnterpriseUser) {
					Toast.makeText(MyDocumentShareDocument.this, "我显示的文件" +
							currentEnterpriseUnitAndUser, 1000).show();
				}
			}
			
		});
	}

	/**
	 * The expanded flag toggled here is read by initListEnterpriseUnitAndUser to decide what to
	 * list and by getData to pick the arrow.
	 */
	private void initListEnterpriseChildren(EnterpriseUnit en) {
		if (!en.isShow()) {
			en.setShow(true);
		} else {
			en.setShow(false);
		}
	}
	
	/**
	 * Appends en's visible descendants depth-first, but only when en is expanded: each child unit
	 * followed by its own visible subtree, then en's users. For example, an expanded A with a
	 * collapsed child B and a user u yields B, u after the A that the caller added.
	 */
	private void initListEnterpriseUnitAndUser(EnterpriseUnit en) {
		Iterator<EnterpriseUnit> iter = en.getChildEnterpriseUnits().iterator();
		while (iter.hasNext()) {
			EnterpriseUnit enter = iter.next();
			if (en.isShow()) {
				listEnterpriseUnitAndUser.add(enter);
				initListEnterpriseUnitAndUser(enter);
			}
		}
		
		Iterator<EnterpriseUser> iter1 = en.getUsers().iterator();
		while(iter1.hasNext()) {
			EnterpriseUser enter = iter1.next();
			if (en.isShow()) {
				listEnterpriseUnitAndUser.add(enter);
			}
		}
	}
	
	/**
	 * Builds one row map per entry of listEnterpriseUnitAndUser, keyed by the row's view names.
	 * Units get a folder icon, the org name, and a down arrow when expanded or a right arrow when
	 * collapsed. Users get a file icon, the user name and a delete icon. The radio-button entry is
	 * always an empty string.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		for(int i=0; i < listEnterpriseUnitAndUser.size(); i++) {
			Object en = listEnterpriseUnitAndUser.get(i);
			if (en instanceof EnterpriseUnit) {
				String enterprisename = ((EnterpriseUnit)en).getOrgname();
				map = new HashMap<String, Object>();
				map.put("mydocument_sharedocument_item_imageView", R.drawable.image_icon_folder);
				map.put("mydocument_sharedocument_item_radioButton", "");
				map.put("mydocument_sharedocument_item_textView", enterprisename);
				if (en instanceof EnterpriseUnit) {
					EnterpriseUnit enter = (EnterpriseUnit)en;
					if (enter.isShow()) {
						map.put("mydocument_sharedocument_item_imageView_right", R.drawable.image_arrow_down);
					} else {
						map.put("mydocument_sharedocument_item_imageView_right", R.drawable.image_arrow_right);
					}
				}
			} else if (en instanceof EnterpriseUser) {
				String username = ((EnterpriseUser)en).getUsername();
				map = new HashMap<String, Object>();
				map.put("mydocument_sharedocument_item_imageView", R.drawable.icon_filenormal);
				map.put("mydocument_sharedocument_item_radioButton", "");
				map.put("mydocument_sharedocument_item_textView", username);
				map.put("mydocument_sharedocument_item_imageView_right", R.drawable.image_screen_btn_delete);
			}
			list.add(map);
		}
		return list;
	}
	
	private void getIntentData() {
		Intent intent = getIntent();
		// getExtras returns null for an intent with no extras, so this screen must be started with
		// the file id set.
		currentFileId = intent.getExtras().getString("currentFileId");
	}
	
	
	private void returnUpFolder() {
		Intent intent = new Intent();
		intent.putExtra("currentFileId", currentFileId);
		// Hands currentFileId back under result code 1 before closing.
		setResult(1, intent);
		finish();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event acts (repeat count 0), so holding the key does not repeat the
		// close. False is returned for every key, and the superclass handler is never called.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			returnUpFolder();
		}
		return false;
	}
	
	/**
	 * Runs off the UI thread. It polls the facade every 200 ms until the share list is non-null,
	 * then signals mdownShareList.
	 */
	class DownShareList implements Runnable {
		
		public void run() {
			while (listSharePeopleA == null) {
				listSharePeopleA = facade.getShareToUsersByFileId(currentFileId);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mdownShareList.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * Built with the activity on the UI thread, so handleMessage runs there and may touch the
	 * views.
	 */
	Handler mdownShareList = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			pdShare.dismiss();
			
			listSharePeopleB = listSharePeopleA;
			// Uses the first-level list filled by initData before the polling thread was started.
			mData = getData();
			adapter = new MyDocumentShareAdapter(MyDocumentShareDocument.this, listEnterpriseUnitAndUser, listSharePeopleA, mData);
			listView.setAdapter(adapter);
		}
		
	};
	
}
