/*
 * Lists the children of a shared folder entry taken from the Facade, and lets the user move
 * between folders and open files. initData asks the Facade for an entry and shows a progress
 * dialog while a folder is still incomplete. It also starts a requestThread that waits for
 * completion and then posts to mHandler, which rebuilds the rows and the adapter on the main
 * thread. Opening a file from the long-press popup requests a download and polls for its
 * DownloadInfomation off the main thread. A finished file opens at once; otherwise a dialog is
 * kept updated by the downFile and dhandler loop.
 */
package com.velberia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.activity.adapter.GroupAdapter;
import com.velberia.activity.util.GroupFileType;
import com.velberia.activity.util.UProgressDialog;
import com.velberia.activity.util.UProgressDialogDown;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.DownloadInfomation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedDocument extends ParentPassLockActivity{
	LinearLayout mydocument_LiearLayout ;
	TextView mydocument_textView_top;
	ImageView mydocument_imageView_topRight;
	ListView listView;
	Facade facade;
	/**
	 * Row entries; index 0 is always the synthetic parent row made in initListDirEntry, and each
	 * index matches the same index in mData.
	 */
	List<DirEntry> listDirEntry;
	GroupAdapter adapter;
	List<Map<String, Object>> mData;
	ProgressDialog pd = null;
	ProgressDialog pdDown = null;
	/**
	 * Folder whose contents are shown; when it equals "o_0", going up opens ListActivity instead
	 * of loading a parent.
	 */
	String currentFileId = "o_0";
	/**
	 * Id carried by the synthetic row at index 0; it changes only when the user goes up or a
	 * result comes back from MyDocumentContent.
	 */
	String parentFileId = "o_0";
	/**
	 * Cleared by the load dialog's "返回" to end requestThread's wait loop, and set back to true by
	 * each initData; volatile because a worker thread reads it.
	 */
	volatile boolean flagProgress = true;
	volatile boolean flagDownProgress = true;
	/**
	 * Bytes done and total bytes copied from downloadInfo; dhandler turns their ratio into a
	 * percentage.
	 */
	long downFsize;
	long downFlength;
	DownloadInfomation downloadInfo;
	String currentDownFilePath;
	static private SharedDocument sharedDocumentinstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydocument);
		// Views are bound before the first load because mHandler later writes to them.
		initView();
		initData(currentFileId, false);
		ApplicationManager.getInstance().addActivity(this);
		sharedDocumentinstance = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Gives the Facade singleton this screen's layout and container id each time the screen
		// stops.
		Facade.getInstances().setParentLayout(R.layout.mydocument, this);
		Facade.getInstances().setParentLayoutId(R.id.mydocument_LiearLayout,
				this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		super.onReturnActivity();
	}

	private void initView() {
		mydocument_LiearLayout = (LinearLayout) findViewById(R.id.mydocument_LiearLayout);
		mydocument_textView_top = (TextView) findViewById(R.id.mydocument_textView_top);
		listView = (ListView) findViewById(R.id.mydocument_listView_center);
		mydocument_imageView_topRight = (ImageView) findViewById(R.id.mydocument_imageView_topRight);
		mydocument_textView_top.setFocusable(true);
		mydocument_textView_top.requestFocus();
		mydocument_textView_top.setFocusableInTouchMode(true);

	}

	/**
	 * With isRefresh false the dialog appears only for an incomplete non-file entry; with true it
	 * always appears, and both paths start a new requestThread.
	 */
	private void initData(String fileId, boolean isRefresh) { //isRefresh是否刷新
		// Reset so that a new wait is not cut short by a "返回" from an earlier load.
		flagProgress = true;
		this.currentFileId = fileId;
		facade = Facade.getInstances();
		if (!isRefresh) {
			facade.requestDirEntry(currentFileId, this);
			DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
			// A "file" entry or an already complete folder needs no dialog, since requestThread
			// will post to mHandler right away.
			if (!"file".equals(dirEntry.getFtype()) && !dirEntry.isComplete()) {
				initProgressBar();

			}
		} else {
			facade.requestDirEntry(currentFileId, this);
			facade.getDirEntry(currentFileId, this);
			initProgressBar();

		}

		requestThread r = new requestThread();
		Thread t1 = new Thread(r);
		t1.start();
		
	}

	/**
	 * Rows are ordered as the synthetic row labelled "上一层目录" holding parentFileId, then folder
	 * children, then file children; a "file" entry gets only the synthetic row.
	 */
	private void initListDirEntry() {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		listDirEntry = new ArrayList<DirEntry>();
		DirEntry tempDirEntry = new DirEntry();
		tempDirEntry.setFileid(parentFileId);
		tempDirEntry.setFname("上一层目录");
		listDirEntry.add(tempDirEntry);
		List<DirEntry> listChildFolder = dirEntry.getFolderChilds();
		List<DirEntry> listChildFile = dirEntry.getFileChilds();
		if (!"file".equals(dirEntry.getFtype())) {
			Iterator<DirEntry> iter = listChildFolder.iterator();
			while (iter.hasNext()) {
				listDirEntry.add(iter.next());
			}
			iter = listChildFile.iterator();
			while (iter.hasNext()) {
				listDirEntry.add(iter.next());
			}

		}
	}

	/**
	 * Builds one map per listDirEntry row in the same order, mapping GroupFileType's type string
	 * to an icon resource and storing the name for the text view.
	 */
	private List<Map<String, Object>> getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < listDirEntry.size(); i++) {
			DirEntry dirEntry = listDirEntry.get(i);
			String filename = dirEntry.getFname();
			dirEntry.getFileid();

			Map<String, Object> map = new HashMap<String, Object>();
			String fileType = GroupFileType.getInstance().getFileType(dirEntry);
			if ("docType".equals(fileType)) {

				map.put("mydocument_imageView_left", R.drawable.icon_doc);
			} else if ("pdfType".equals(fileType)) {
				map.put("mydocument_imageView_left", R.drawable.icon_pdf);
			} else if ("pptType".equals(fileType)) {
				map.put("mydocument_imageView_left", R.drawable.icon_ppt);
			} else if ("txtType".equals(fileType)) {
				map.put("mydocument_imageView_left", R.drawable.icon_text);
			} else if ("xlsType".equals(fileType)) {
				map.put("mydocument_imageView_left", R.drawable.icon_xls);
			} else if ("pirtureType".equals(fileType)) {
				map.put("mydocument_imageView_left",
						R.drawable.icon_picturenormal);
			} else if ("folderType".equals(fileType)) {
				map.put("mydocument_imageView_left",
						R.drawable.image_icon_folder);
			} else if ("mp3Type".equals(fileType)) {
				map.put("mydocument_imageView_left", R.drawable.icon_music);
			} else if ("gabageType".equals(fileType)) {
				map.put("mydocument_imageView_left",
						R.drawable.image_icon_gabage_empty);
			} else{
				map.put("mydocument_imageView_left", R.drawable.icon_filenormal);
			}

			map.put("mydocument_textView_content", filename);
			list.add(map);
		}
		return list;

	}

	/**
	 * Runs on every mHandler message, so the title and all three listeners are set again on each
	 * load.
	 */
	private void setView() {
		mydocument_textView_top.setText(getCurrentFileName());
		mydocument_imageView_topRight.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Refresh empties the current rows, then reloads the same folder with
						// isRefresh true, so the dialog always shows.
						if(listDirEntry!=null){
							listDirEntry.clear();
						}
						if(mData!=null){
							mData.clear();
						}
						initData(currentFileId, true);
					}

				});

		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirEntry tempDirEntry = (DirEntry) (listView.getAdapter()
						.getItem(position));
				if ("file".equals(tempDirEntry.getFtype())) {

					Intent intent = new Intent(SharedDocument.this,
							MyDocumentContent.class);
					Bundle bundle = new Bundle();
					bundle.putString("dirEntryId",
							((DirEntry) (listView.getAdapter()
									.getItem(position))).getFileid());
					intent.putExtras(bundle);
					startActivityForResult(intent, 101);

				} else {
					// Row 0 is the synthetic parent row; it goes up through returnUpFolder instead
					// of loading its own id as a folder.
					if (position == 0) {
						returnUpFolder();
					} else {
						SharedDocument.this.currentFileId = tempDirEntry
								.getFileid();
						initData(SharedDocument.this.currentFileId, false);

					}
				}
			}

		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirEntry dirEntry = (DirEntry) listView.getAdapter().getItem(
						position);
				dirEntry.getFileid();
				// Only file rows show the open popup. The long press is handled, so no item click
				// follows it.
				if ("file".equals(dirEntry.getFtype())) {
					showPopupWindow(position);
				}
				return true;
			}

		});

	}

	/**
	 * Shows a full-width popup at the bottom of the layout; its one button starts the open path
	 * for the file at position.
	 */
	private void showPopupWindow(final int position) {

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mLayoutInflater.inflate(R.layout.sharedocument_popwindow,
				null);
		final PopupWindow mPopupWindow = new PopupWindow(v,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		Button buttonOpenStyle = (Button) v
				.findViewById(R.id.sharedocument_openStyle);

		buttonOpenStyle.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mPopupWindow.dismiss();
				DirEntry temp = (DirEntry) listView.getAdapter().getItem(
						position);
				final String tempFileId = temp.getFileid();
				flagDownProgress = true;
				facade.requestDownload(tempFileId);
				// The first lookup runs on the main thread and may return null; the worker below
				// then retries every 200 ms, asking for the download again each time.
				downloadInfo = facade.getDownloadInformation(tempFileId);
				// Poll until the download information becomes available, off the main thread,
				// then go on there
				new Thread() {
					public void run() {
						while (downloadInfo == null) {
							facade.requestDownload(tempFileId);

							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							downloadInfo = facade.getDownloadInformation(tempFileId);
						}
						// Back on the main thread because the dialog and startActivity must run
						// there.
						runOnUiThread(new Runnable() {
							public void run() {
								currentDownFilePath = downloadInfo.getPath();
								// state 3: download finished
								if (3 != downloadInfo.getState()) {
									DirEntry dirEntry = facade.getDirEntry(tempFileId,
											SharedDocument.this);
									String downFileName = dirEntry.getFname();
									downFsize = downloadInfo.getSize();
									downFlength = downloadInfo.getLength();
									initProgressDownload(downFsize, downFlength, downFileName);
									// Starts the polling rounds that dhandler keeps going until
									// the state is 3 or the user cancels.
									downFile(tempFileId);

								} else if (3 == downloadInfo.getState()) {

									openFile(currentDownFilePath);
								}
							}
						});
					}
				}.start();

			}
		});

		mPopupWindow.setFocusable(true);
		// A background drawable lets the focusable popup close on a touch outside it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation(
				(View) findViewById(R.id.mydocument_LiearLayout),
				Gravity.BOTTOM, 0, 0);
	}

	/**
	 * One polling round: on a worker it refreshes downloadInfo and its sizes, waits 200 ms and
	 * sends dhandler a message carrying the file id. dhandler calls back here while the state is 1
	 * or 4, so rounds repeat about every 200 ms.
	 */
	private void downFile(final String tempFileId) {
		new Thread() {

			@Override
			public void run() {
				downloadInfo = facade.getDownloadInformation(tempFileId);
				while (downloadInfo == null) { 
															
					facade.requestDownload(tempFileId);
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					downloadInfo = facade.getDownloadInformation(tempFileId);
				}
				downFsize = downloadInfo.getSize();
				downFlength = downloadInfo.getLength();
				Message msg = dhandler.obtainMessage();
				msg.obj = tempFileId;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				msg.sendToTarget();
			}
		}.start();
	}

	private void openFile(String path) {

		Intent intent = new Intent();
		// NEW_TASK lets the viewer start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File f = new File(path);
		// The MIME type comes from the file name alone, and the data is a file Uri built from the
		// path in downloadInfo.
		String type = GroupFileType.getMIMEType(f.getName());
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	/**
	 * Loads the parent given by the current entry's getShareParent and keeps it in parentFileId,
	 * so the next list's row 0 points there.
	 */
	public void returnUpFolder() {
		if (!"o_0".equals(currentFileId)) {
			parentFileId = facade.getDirEntry(currentFileId, this)
					.getShareParent();
			initData(parentFileId, false);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, ListActivity.class);
			startActivity(intent);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event of a press is acted on; repeats while the key is held are
		// ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			returnUpFolder();
		}
		return false;
	}

	/**
	 * Runs on the main thread. initListDirEntry must come before getData, which reads
	 * listDirEntry, and the adapter is built fresh from both lists.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pd != null) {
				pd.dismiss();
			}
			setView();
			initListDirEntry();
			mData = getData();
			adapter = new GroupAdapter(SharedDocument.this, listDirEntry,
					mData);
			listView.setAdapter(adapter);
		}
	};

	Handler dhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// After the dialog's "返回" the download is neither followed nor opened.
			if (!flagDownProgress) {
				return;
			}
			// states 1 and 4: download still in progress; state 3: finished
			if (downloadInfo.getState() == 1
					|| downloadInfo.getState() == 4) {
				if (downFlength != 0) {
					// The 1.0 factor forces floating-point division; for example, 2500 of 10000
					// bytes gives 2500.0 / 10000 * 100 = 25. A total of 0 skips the update, so the
					// bar keeps its last value.
					pdDown.setProgress((int) (downFsize * 1.0
							/ downFlength * 100));
					pdDown.setMax(100);
				}
				// The file id travels in msg.obj, so the next round polls the same download.
				downFile(msg.obj.toString());
			} else if (downloadInfo.getState() == 3) {
				pdDown.dismiss();
				openFile(downloadInfo.getPath());
			}
		}
	};

	/**
	 * Fetches the entry once and checks it every second until it is complete or flagProgress is
	 * cleared. mHandler is then posted either way, so a cancelled wait still rebuilds the list.
	 */
	class requestThread implements Runnable {

		public void run() {
				DirEntry dirEntry = facade.getDirEntry(currentFileId,
						SharedDocument.this);
				while (!dirEntry.isComplete() && flagProgress) {
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * When the Facade has no entry, ListActivity is started and null is returned, and setView uses
	 * that null as the title.
	 */
	private String getCurrentFileName() {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		String s;
		if(dirEntry == null){
			Intent intent = new Intent(this,ListActivity.class);
			startActivity(intent);
			return null;
		}else{
			s = dirEntry.getFname();
		}
		return s;

	}

	/**
	 * The dialog is titled with the current entry's name. Its "返回" stops requestThread's wait,
	 * then opens ListActivity for "o_0" or else loads the current folder's share parent.
	 */
	private void initProgressBar() {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		String currentFileName = dirEntry.getFname();
		pd = new UProgressDialog(this, currentFileName);
		pd.setButton("返回", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				flagProgress = false;
				if(currentFileId.equals("o_0")){
					Intent intent = new Intent(SharedDocument.this,ListActivity.class);
					startActivity(intent);
				}else{
					parentFileId = facade.getDirEntry(currentFileId, SharedDocument.this).getShareParent();
					initData(parentFileId,false);
				}
				
			}
		});
		pd.show();

	}

	/**
	 * Creates pdDown titled with the downloading file's name. Its "返回" clears flagDownProgress, so
	 * the next dhandler message ends the rounds, and then it reloads the current folder.
	 */
	private void initProgressDownload(long currentFileLength,
			long FileLength, String downFileName) {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		String currentFileName = dirEntry.getFname();
		pdDown = new UProgressDialogDown(this, downFileName);
		pdDown.setButton("返回", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				flagDownProgress = false;
				initData(currentFileId, false);
			}
		});
		pdDown.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// isRead comes back in the result data. The request code is not checked.
			boolean isRead = data.getExtras().getBoolean("isRead");
			if (!isRead) {
				Toast.makeText(this, "当前文件夹无法打开", 1000)
						.show();
				return;
			} else {
				// A readable result leaves the current folder by loading its share parent, the
				// same way returnUpFolder does.
				parentFileId = facade.getDirEntry(currentFileId, this)
						.getShareParent();
				initData(parentFileId, false);
			}
		}

	}
	
	/**
	 * The screen last created; created lazily with the plain constructor only while none was.
	 */
	public static SharedDocument getInstance(){
		if(sharedDocumentinstance ==null){
			sharedDocumentinstance = new SharedDocument();
		}
		return sharedDocumentinstance;
	}

}
