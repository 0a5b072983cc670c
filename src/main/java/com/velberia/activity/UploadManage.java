/*
 * Shows upload tasks in two switchable lists, in progress and finished, and lets the user pick an
 * image to add as a new upload. onCreate binds the views and builds both adapters from lists that
 * start empty. It then starts a background thread that posts a message every 500 ms while
 * flagUpload is true. The handler, running on the thread that created it, fetches the full upload
 * list from the facade and splits it by state into the two lists. It then rebuilds the item maps
 * and pushes them into the adapters already attached to the ListViews. A picked image's file path
 * goes to the facade as a new upload request.
 */
package com.velberia.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velberia.activity.adapter.UploadManageFinishAdapter;
import com.velberia.activity.adapter.UploadManageIngAdapter;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.UploadInfomation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * 类名：UploadManage
 * 作用描述：上传任务管理主activity
 */
public class UploadManage extends ParentPassLockActivity {
	/**
	 * Set to the running activity at the end of onCreate so other code can reach it statically.
	 */
	public static UploadManage uploadinstance;
	LinearLayout uploadmanage_LinearLayout_ing;
	LinearLayout uploadmanage_LinearLayout_finish;
	
	Button uploadmanage_LiearLayout_button_back;// 头部：返回按钮
	Button uploadmanage_LiearLayout_button_changeDocument;// 头部：添加图片按钮
	
	Button uploadmanage_uploadmanageing;
	Button uploadmanage_uploadmanagefinish;
	ListView uploadmanage_listViewing;
	ListView uploadmanage_listViewfinish;
	
	UploadManageIngAdapter uploadManageIngAdapter;
	UploadManageFinishAdapter uploadManageFinishAdapter;
	
	Facade facade;
	private static final int SELECT_PICTURE = 1;
	String photoPath;
	String photoName;
	
	
	List<UploadInfomation> listUploadfinish;//成功成员的控制类的集合
	List<UploadInfomation> listUploading;//进行中成员的控制类的集合
	List<UploadInfomation> listUploadIngAndFinish;//后台返回的进行中和落的控制类的集合
	
	List<Map<String, Object>> mDataing;//进行中listview的item数据
	List<Map<String, Object>> mDatafinish;//成功的listview的item数据
	
	
	
	/**
	 * Returns the stored instance, constructing one directly only when none has been set yet;
	 * normally onCreate has already stored the live activity.
	 */
	public static UploadManage getUploadManageInstance() {
		if (uploadinstance == null) {
			uploadinstance = new UploadManage();
		}
		return uploadinstance;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploadmanage);
		// 调用各方法
		initView();
		// initData relies on initView having run, since it calls showListViewing and sets adapters
		// on the views found there.
		initData();
		setView();
		ApplicationManager.getInstance().addActivity(this);
		uploadinstance = this;
	}
	
	
	protected void onRestart() {
		super.onRestart();
		super.onReturnActivity();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		flagUpload=true;
	};
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets the polling thread leave its loop after its current sleep, so no
		// more messages are posted to the handler.
		flagUpload=false;
	};
	
	/**
	 * 方法名：initView 作用描述：获取布局整件 参数描述： 返回值描述：
	 */
	private void initView() {
		// toolBar
		uploadmanage_LiearLayout_button_back = (Button) findViewById(R.id.uploadmanage_LiearLayout_button_back);
		uploadmanage_LiearLayout_button_changeDocument = (Button) findViewById(R.id.uploadmanage_LiearLayout_button_changeDocument);
		//两个按钮
		uploadmanage_uploadmanageing = (Button) findViewById(R.id.uploadmanage_uploadmanageing);
		uploadmanage_uploadmanagefinish = (Button) findViewById(R.id.uploadmanage_uploadmanagefinish);
		//两个ListView
		uploadmanage_listViewing=(ListView)findViewById(R.id.uploadmanage_listViewing);
		uploadmanage_listViewfinish=(ListView)findViewById(R.id.uploadmanage_listViewfinish);
		
		uploadmanage_LinearLayout_ing=(LinearLayout)findViewById(R.id.uploadmanage_LinearLayout_ing);
		uploadmanage_LinearLayout_finish=(LinearLayout)findViewById(R.id.uploadmanage_LinearLayout_finish);

	}

	/**
	 * 方法名：initData 作用描述：初始化数据
	 * 参数描述：
	 * 返回值描述：
	 */
	private void initData() {
		facade=Facade.getInstances();
		//默认为“进行中”界面
		showListViewing(true);
		flagUpload=true;
		// The two split lists start empty here; the first handler message fills them from this
		// same facade call.
		listUploadIngAndFinish=facade.getUploadInformationList();
		listUploadfinish=new ArrayList<UploadInfomation>();
		listUploading=new ArrayList<UploadInfomation>();
		
		mDataing=getDataing();//为进行中ListView的item数据赋初值
		// The adapters receive these list objects; the handler later clears and refills the same
		// objects rather than replacing them.
		uploadManageIngAdapter=new UploadManageIngAdapter(this,listUploading,mDataing);
		uploadmanage_listViewing.setAdapter(uploadManageIngAdapter);
		
		mDatafinish=getDatafinish();//为成功ListView的item数据赋初值
		uploadManageFinishAdapter=new UploadManageFinishAdapter(this, listUploadfinish, mDatafinish);
		uploadmanage_listViewfinish.setAdapter(uploadManageFinishAdapter);
		
		// Starts polling; this must come after both adapters are set, because each handler message
		// casts and uses the ListViews' adapters.
		thread.start();
	}

	
	/**
	 * 方法名：refresh 作用描述：刷新
	 * 参数描述：图片的路径
	 * 返回值描述：
	 */
	private void refresh(String photoPath){
		//默认为“进行中”界面
		showListViewing(true);
		// Queues the chosen file with the facade; the next handler tick, about 500 ms later at
		// most, picks it up into the in-progress list.
		facade.requestUpload(photoPath);
		listUploading=facade.getUploadInformationList();
		flagUpload=true;
	}
	
	
	
	/**
	 * 方法名：setView 作用描述：各控件监听事件设置。
	 * 参数描述：
	 * 返回值描述：
	 */
	private void setView() {
		
		// 返回建
		uploadmanage_LiearLayout_button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnUpFolder();
			}
		});
		
		// 添加建
		uploadmanage_LiearLayout_button_changeDocument.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDocument();
			}
		});
		
		uploadmanage_uploadmanageing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showListViewing(true);
			}
		});
		
		uploadmanage_uploadmanagefinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showListViewing(false);
			}
		});
		
		
	}
	
	
	/**
	 * 方法名：getDataing 
	 * 作用描述：为listview的item赋值
	 * 参数描述： 
	 * 返回值描述：
	 */
	private List<Map<String, Object>> getDataing() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// One map per in-progress upload, keyed by the item view names the adapter binds to.
		for (int i = 0; i < listUploading.size(); i++) {
			UploadInfomation uploadInfo=listUploading.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("uploadmanage_item_ing_imageView_Logo", R.drawable.icon_picturenormal);
			map.put("uploadmanage_item_ing_textView_Name", uploadInfo.getFileName());
			// Percentage is size over length, truncated: size 250 of length 1000 gives 25. With
			// length 0 the double division yields NaN when size is 0, which casts to 0, or
			// Infinity, which casts to Integer.MAX_VALUE.
			map.put("uploadmanage_item_ing_progress", (int)((uploadInfo.getSize()*1.0/uploadInfo.getLength())*100));
			System.out.println("xcy======>"+((uploadInfo.getSize()*1.0/uploadInfo.getLength())*100));
			map.put("uploadmanage_item_ing_imageView_Prompt", R.drawable.image_arrow_right);
			
			list.add(map);
		}

		return list;
	}

	/**
	 * 方法名：getDatafinish 
	 * 作用描述：为listview的item赋值
	 * 参数描述： 
	 * 返回值描述：
	 */
	private List<Map<String, Object>> getDatafinish() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// listViewItem中各子控件的值
		for (int i = 0; i < listUploadfinish.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("uploadmanage_item_finish_imageView_Logo", R.drawable.icon_picturenormal);
			map.put("uploadmanage_item_finish_textView_Name", listUploadfinish.get(i).getFileName());
			// Finished items show 100 percent without reading their sizes.
			map.put("uploadmanage_item_finish_progress", 100);
			map.put("uploadmanage_item_finish_imageView_Prompt", R.drawable.image_upload_right);
			
			list.add(map);
		}
		return list;
	}
	/**
	 * 方法名：returnUpFolder 作用描述：返回上一次文件夹。 参数描述：无 返回值描述：无
	 */
	private void returnUpFolder() {
		Intent intent = new Intent();
		// Back navigation starts ListActivity explicitly and finishes this activity instead of
		// popping the back stack.
		intent.setClass(this, ListActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * 方法名：changeDocument 
	 * 作用描述：选择要上传的图片
	 * 参数描述：
	 * 返回值描述：
	 */
	private void changeDocument() {
		// 打开文件选择接口
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Filter to only show results that can be "opened"
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// Filter to show only images, using the image MIME data type.
		intent.setType("image/*");

		// The picker's result comes back to onActivityResult under the SELECT_PICTURE request
		// code.
		startActivityForResult(Intent.createChooser(intent, "选择图片"),
				SELECT_PICTURE);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == SELECT_PICTURE) {

			// A cancelled picker returns a non-OK result, and nothing happens.
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();

				ContentResolver cr = this.getContentResolver();
				// Reads the first row of the picked content URI; the DATA column gives the
				// file-system path that is uploaded, and DISPLAY_NAME gives the file name.
				Cursor cursor = cr.query(uri, null, null, null, null);
				cursor.moveToFirst();
				photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				photoName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

				// The upload only proceeds when external storage is mounted; otherwise the cursor
				// is closed and a message is shown.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					cursor.close();
					Toast.makeText(this, "SD卡不存在，请插入SD卡！", 5000).show();
				} else {
					if(cursor!=null){
						cursor.close();
					}
					Toast.makeText(this, "添加图片成功", 1000).show();

					System.out.println(photoPath);
					refresh(photoPath);
				}

			}
		}else{
			// Reached for any other request code, not for a cancelled pick.
			Toast.makeText(this, "添加图片失败", 1000).show();
		}

	}
	
	 Timer timer = new Timer();
	 /**
	  * Read by the polling thread on each loop pass and written on the UI thread in onStart,
	  * onDestroy, initData and refresh.
	  */
	 boolean flagUpload=true;
	 // 定时从后台取上传列表，按状态分为“进行中”和“已完成”并刷新两个ListView
	 Handler handler=new Handler(){
		 
		 public void handleMessage(Message msg) {
		
			 listUploadIngAndFinish=facade.getUploadInformationList();
				// Clearing and refilling keeps the same list objects the attached adapters were
				// built with.
				listUploading.clear();
				listUploadfinish.clear();
				for (int i = 0; i < listUploadIngAndFinish.size(); i++) {
					UploadInfomation upIngAndFinish=listUploadIngAndFinish.get(i);
					// State 3 is the only state sorted into the finished list; every other state
					// counts as in progress.
					if(upIngAndFinish.getState()==3){
						listUploadfinish.add(upIngAndFinish);
					}else{
						listUploading.add(upIngAndFinish);
					}
				}
				
				System.out.println("listUploadfinish.size==>"+listUploadfinish.size());
				System.out.println("listUploading.size===>"+listUploading.size());
				
				// Item maps are rebuilt from the refilled lists and then handed to the adapters
				// the ListViews already hold, through addChangeData.
				mDataing=getDataing();
				uploadManageIngAdapter=new UploadManageIngAdapter(UploadManage.this, listUploading, mDataing);
				mDatafinish=getDatafinish();
				uploadManageFinishAdapter=new UploadManageFinishAdapter(UploadManage.this, listUploadfinish, mDatafinish);
				((UploadManageIngAdapter)(uploadmanage_listViewing.getAdapter())).addChangeData(listUploading, mDataing);
				((UploadManageFinishAdapter)(uploadmanage_listViewfinish.getAdapter())).addChangeData(listUploadfinish, mDatafinish);
		 };
	 }; 
	 Thread thread=new Thread(){
		 public void run() {
			 // Each pass posts an empty message, which runs the refresh on the handler's thread,
			 // then sleeps 500 ms, so the lists refresh about twice a second until flagUpload is
			 // false.
			 while (flagUpload) {
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		 };
	 };
		 
		 
	/**
	 * 方法名：showListViewing
	 *作用描述： 将“进行中”的显示
	 * 参数描述：(boolean isShow01)true为“进行中”  否则为“已完成”
	 * 返回值描述：
	 */
	private void showListViewing(boolean isShow01){
		// Only one section is visible at a time: true shows the in-progress layout and hides the
		// finished list, and false does the reverse.
		if(isShow01){
			uploadmanage_LinearLayout_ing.setVisibility(View.VISIBLE);
			uploadmanage_listViewfinish.setVisibility(View.GONE);
		}else{
			uploadmanage_LinearLayout_ing.setVisibility(View.GONE);
			uploadmanage_listViewfinish.setVisibility(View.VISIBLE);
		}
	}
		
		
	/**
	 * 方法名：onKeyDown
	 * 作用描述：手机物理按建监听重写，监听按下是否是返回建
	 * 参数描述：KeyEvent.KEYCODE_BACK，按下
	 * 返回值描述：
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back navigates; repeats from a held key are ignored. The method
		// returns false in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			returnUpFolder();
		}

		return false;

	}
}
