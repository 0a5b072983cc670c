/*
 * Shows a group's folder tree as a list and lets the user move into folders, move back out,
 * restore recycle-bin items, and download or open files. initData records the folder id, asks
 * Facade to fetch the folder's listing when it is not yet loaded, and starts a requestThread. That
 * thread checks the entry's flag about once a second until it is set or flagProgress is cleared,
 * then posts to mHandler, which rebuilds listDirEntry and mData and binds a new GroupAdapter.
 * Downloads work the same way: requestDownload, then a thread checks the download info every 200
 * ms and posts to dhandler. dhandler moves the progress dialog and, once the state is 3, runs
 * whichever open was deferred by mDelayOpen or mDeleyOpenStyle. currentFileId, downloadInfo,
 * downFsize, downFlength and the flags are shared between these background threads and the UI
 * thread.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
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
import com.velberia.filesystem.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupDocument extends ParentPassLockActivity {

	/**
	 * Set to the running activity in onCreate and handed out by getInstance.
	 */
	private static GroupDocument myDocumentinstance;
	LinearLayout mydocument_LiearLayout;
	TextView mydocument_textView_top;
	ImageView mydocument_imageView_topRight;
	ListView listView;
	/**
	 * listDirEntry and mData stay index-aligned: getData builds row i of mData from entry i of
	 * listDirEntry, so both must be rebuilt together.
	 */
	List<DirEntry> listDirEntry;
	List<Map<String, Object>> mData;
	GroupAdapter adapter;
	ProgressDialog pd = null;
	ProgressDialog pdDown = null;

	Facade facade;

	/**
	 * "g_0" is the top of the tree; returnUpFolder and the loading dialog's button leave for
	 * ListActivity instead of going up when this id is current.
	 */
	String currentFileId = "g_0";
	String currentDownFilePath;
	String parentFileId = "g_0";

	DownloadInfomation downloadInfo;

	boolean mIsStyle;
	/**
	 * Set by initData and read by the polling thread. Clearing it (the loading dialog's button)
	 * lets the poller stop waiting; mHandler also clears it, so the refresh-failure check runs
	 * only for the first message after each initData.
	 */
	volatile boolean flagProgress = true;
	/**
	 * Loop condition of the downFile thread; the download dialog's button clears it to end
	 * polling.
	 */
	volatile boolean flagDownProgress = true;
	/**
	 * Bytes so far and total length, written by the download thread and read by dhandler to
	 * compute the percentage.
	 */
	long downFsize;
	long downFlength;

	/**
	 * Created in a field initializer, so it is bound to the UI thread's looper and can safely
	 * touch views. It runs even when the poller stopped because flagProgress was cleared, so the
	 * list then shows whatever the entry currently holds.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (pd != null)
				pd.dismiss();
			setView();
			initListDirEntry();
			mData = getData();
			adapter = new GroupAdapter(GroupDocument.this, listDirEntry, mData);
			listView.setAdapter(adapter);
			adapter.changeAdapter();
			DirEntry dirEntry = facade.getDirEntry(currentFileId,
					GroupDocument.this);
			// A status other than STATUS_OK on the first render after initData shows a
			// refresh-failed toast.
			if (flagProgress) {
				flagProgress = false;
				assert dirEntry.getFlag();
				if (DirEntry.STATUS_OK != dirEntry.getStatus()) {
					Toast.makeText(GroupDocument.this, "刷新失败", 1000).show();
				}
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydocument);
		initView();
		ApplicationManager.getInstance().addActivity(this);
		myDocumentinstance = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Facade.getInstances().setParentLayout(R.layout.mydocument, this);
		Facade.getInstances().setParentLayoutId(R.id.mydocument_LiearLayout,
				this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		super.onReturnActivity();
	}

	/**
	 * Reloads the current folder without forcing a refresh, so returning to the screen shows the
	 * cached listing when it is already loaded.
	 */
	protected void onStart() {
		super.onStart();
		initData(currentFileId, false);
	}

	private void initView() {
		mydocument_LiearLayout = (LinearLayout) this
				.findViewById(R.id.mydocument_LiearLayout);
		mydocument_textView_top = (TextView) this
				.findViewById(R.id.mydocument_textView_top);
		listView = (ListView) findViewById(R.id.mydocument_listView_center);
		mydocument_imageView_topRight = (ImageView) findViewById(R.id.mydocument_imageView_topRight);
	}

	/**
	 * With isRefresh false, a request goes out only for a folder whose flag is unset; with
	 * isRefresh true, the flag is cleared first so the poller waits for the new listing. Either
	 * way a poller starts: if the data is already loaded it exits on its first check and the UI
	 * renders at once.
	 */
	private void initData(String fileId, boolean isRefresh) {
		flagProgress = true;
		currentFileId = fileId;
		facade = Facade.getInstances();
		if (!isRefresh) {
			DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
			if (!"file".equals(dirEntry.getFtype())) {
				if (!dirEntry.getFlag()) {
					facade.requestDirEntry(currentFileId, this);
					initProgressBar();
				}
			}

		} else {
			facade.getDirEntry(currentFileId, this).setFlag(false);
			facade.requestDirEntry(currentFileId, this);
			initProgressBar();
		}
		// A new thread is started on every call, including repeated refresh taps. A poller from an
		// earlier call can still post to mHandler.
		requestThread r = new requestThread();
		Thread t1 = new Thread(r);
		t1.start();
	}

	/**
	 * The entry is looked up once, so the loop watches that same object's flag for the listing to
	 * arrive.
	 */
	class requestThread implements Runnable {
		@Override
		public void run() {
			DirEntry dirEntry = facade.getDirEntry(currentFileId,
					GroupDocument.this);
			while (true) {
				// Either the listing arrived (flag set) or the user pressed the loading dialog's
				// button (flagProgress false).
				if (dirEntry.getFlag() || !flagProgress) {
					break;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Hands control back to the UI thread, where mHandler redraws the list.
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Row 0 is always a synthetic entry whose id is parentFileId, which item clicks treat as "go
	 * up". Under a top-level folder the last child folder is held back and appended after the
	 * files: folders [A, B, Bin] and files [x] give [up, A, B, x, Bin]. With no child folders
	 * there, a blank new DirEntry is appended instead. A "file" entry yields only the up row.
	 */
	private void initListDirEntry() {
		DirEntry dirEntry = facade.getDirEntry(currentFileId,
					this);
		listDirEntry = new ArrayList<DirEntry>();
		DirEntry tempDirEntry = new DirEntry();
		tempDirEntry.setFileid(parentFileId);
		tempDirEntry.setFname("上一层目录");
		listDirEntry.add(tempDirEntry);
		DirEntry gabageEntry = new DirEntry();
		List<DirEntry> listChildFolder = dirEntry.getFolderChilds();
		List<DirEntry> listChildFile = dirEntry.getFileChilds();
		if (!"file".equals(dirEntry.getFtype())) {
			// 判断是否是一级目录
			if (dirEntry.getParent().equals("g_0")) {
				// the last child folder is the recycle bin and is listed after the files
				for (int i = 0; i < listChildFolder.size(); i++) {
					if (i < listChildFolder.size() - 1) {
						DirEntry listChildFolderDirEntry = listChildFolder
								.get(i);
						listDirEntry.add(listChildFolderDirEntry);
					} else {
						gabageEntry = listChildFolder.get(i);
					}
				}
				Iterator<DirEntry> iter = listChildFile.iterator();
				while (iter.hasNext()) {
					DirEntry listChildFileDirEntry = iter.next();
					listDirEntry.add(listChildFileDirEntry);
				}
				listDirEntry.add(gabageEntry);
			} else {
				Iterator<DirEntry> iter = listChildFolder.iterator();
				while (iter.hasNext()) {
					DirEntry listChildFolderDirEntry = iter.next();
					listDirEntry.add(listChildFolderDirEntry);
				}
				iter = listChildFile.iterator();
				while (iter.hasNext()) {
					DirEntry listChildFileDirEntry = iter.next();
					listDirEntry.add(listChildFileDirEntry);
				}
			}
		}
	}

	/**
	 * Each row map carries an icon resource and the display name, under the keys the adapter
	 * reads.
	 */
	private List<Map<String, Object>> getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Compared with each row's real id to spot the row that shares the current folder's real
		// id.
		String curRealFileId = StringUtil.getRealFileId(currentFileId);
		for (int i = 0; i < listDirEntry.size(); i++) {
			DirEntry dirEntry = listDirEntry.get(i);
			String filename = dirEntry.getFname();
			String fileId = dirEntry.getFileid();
			String realid = StringUtil.getRealFileId(fileId);
			String idtype = StringUtil.getFileIdType(fileId);
			Map<String, Object> map = new HashMap<String, Object>();
			// GroupFileType maps the entry to one of the type strings tested below; any unmatched
			// type falls through to the generic file icon.
			String fileType = GroupFileType.getInstance().getFileType(dirEntry);
			// A row whose id type is "c_" and whose real id matches the current folder's gets the
			// garbage icon, empty while the bin lists no child.
			if ("c_".equals(idtype) && realid.equals(curRealFileId)) {
				if((dirEntry.getFileChildIds()== null || dirEntry.getFileChildIds().isEmpty())
						&& (dirEntry.getFolderChildIds() == null || dirEntry.getFolderChildIds().isEmpty()))
					map.put("mydocument_imageView_left",
							R.drawable.image_icon_gabage_empty);
				else 
				map.put("mydocument_imageView_left",
						R.drawable.image_icon_gabage_full);
			} else if ("docType".equals(fileType))
				map.put("mydocument_imageView_left", R.drawable.icon_doc);
			else if ("pdfType".equals(fileType))
				map.put("mydocument_imageView_left", R.drawable.icon_pdf);
			else if ("pptType".equals(fileType))
				map.put("mydocument_imageView_left", R.drawable.icon_ppt);
			else if ("txtType".equals(fileType))
				map.put("mydocument_imageView_left", R.drawable.icon_text);
			else if ("xlsType".equals(fileType))
				map.put("mydocument_imageView_left", R.drawable.icon_xls);
			else if ("pirtureType".equals(fileType))
				map.put("mydocument_imageView_left",
						R.drawable.icon_picturenormal);
			else if ("folderType".equals(fileType))
				map.put("mydocument_imageView_left",
						R.drawable.image_icon_folder);
			else if ("mp3Type".equals(fileType)) {
				map.put("mydocument_imageView_left", R.drawable.icon_music);
			}
			else if("gabageType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.image_icon_gabage_empty);
			}
			else {
				map.put("mydocument_imageView_left", R.drawable.icon_filenormal);
			}
			map.put("mydocument_textView_content", filename);
			list.add(map);
		}
		return list;
	}

	/**
	 * Case-insensitive suffix test, so "NOTES.TXT" matches; null gives false.
	 */
	private boolean isTxt(String file) {
		if (file == null)
			return false;
		return file.toLowerCase().endsWith(".txt");
	}

	/**
	 * Only .bmp, .jpg and .png count, so a name ending in ".jpeg" is not treated as a picture.
	 */
	private boolean isPicture(String file) {
		if (file == null)
			return false;
		file = file.toLowerCase();
		return file.endsWith(".bmp") || file.endsWith(".jpg")
				|| file.endsWith(".png");
	}

	/**
	 * Runs on every mHandler message, so the title and all three listeners are replaced each time
	 * the list is redrawn.
	 */
	private void setView() {
		String currentFileName = getCurrentFileName();
		mydocument_textView_top.setText(currentFileName);
		mydocument_imageView_topRight
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both lists are cleared before the forced reload, so the adapter's data
						// is empty until the poller finishes.
						if (listDirEntry != null) {
							listDirEntry.clear();
						}
						if(mData != null)
							mData.clear();
						initData(currentFileId, true);
					}
				});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reset on each tap; set to true below only when the open must wait for a
				// download.
				mDelayOpen = false;
				DirEntry tempDirEntry = (DirEntry) listView.getAdapter()
						.getItem(position);
				// An id type of "c_" on the current folder switches taps to bin mode: row 0 still
				// goes up, and any other row opens the restore popup.
				String type = StringUtil.getFileIdType(currentFileId) ;
				if(!"c_".equals(type))	{
					if ("file".equals(tempDirEntry.getFtype())) {
					String file = tempDirEntry.getFname();
					// Only pictures and text files open inside the app; other files get a toast,
					// and folders are navigated into.
					if (isPicture(file) || isTxt(file)) {
						String fileid = tempDirEntry.getFileid();
						flagDownProgress = true;
						facade.requestDownload(fileid);
						downloadInfo = facade
								.getDownloadInformation(fileid);
						assert downloadInfo != null;
						// After requestDownload, any state other than 3 shows the download dialog
						// and starts polling, and viewFile is deferred to dhandler. If the state
						// is already 3, the file opens at once.
						if (3 != downloadInfo
								.getState()) {
							downFsize = downloadInfo.getSize();
							downFlength = downloadInfo.getLength();
							initProgressDownload(downFsize, downFlength,
									tempDirEntry.getFname());
							downFile(fileid);
							mDelayOpen = true;
						}
						if (!mDelayOpen) {
							viewFile(fileid);
						}
					} else {
						Toast.makeText(GroupDocument.this,
								"此类型的文件不支持直接打开查看", 1000).show();
					}

				} else {
					// Position 0 is the synthetic up row added by initListDirEntry.
					if (position == 0) {
						returnUpFolder();
					} else {
						currentFileId = tempDirEntry.getFileid();
						initData(currentFileId, false);
					}
				}
					
				} else {
					if (position == 0) {
						returnUpFolder();
					} else {
						showGabagePopupWindow(position);
					}
				}
			}
		});

		// Acts only on "file" entries, and the id "c_0" gets the restore popup. Returning true
		// consumes the long press, so no item click follows it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirEntry dirEntry = (DirEntry) listView.getAdapter().getItem(
						position);
				String FileId = dirEntry.getFileid();
				if ("file".equals(dirEntry.getFtype())) {
					if ("c_0".equals(FileId)) {
						showGabagePopupWindow(position);
					} else {
						showPopupWindow(position);
					}
				}
				return true;
			}
		});
	}

	/**
	 * The delete button is hidden, so restore is the only action. Restore sends requestRecover
	 * with the entry's footprint, then forces a refresh, and the poller waits for the updated
	 * listing.
	 */
	public void showGabagePopupWindow(final int position) {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mLayoutInflater.inflate(
				R.layout.mydocument_gabage_popwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, true );
		Button buttonGabageDelFile = (Button) v.findViewById(R.id.mydocument_gabage_deleteFile);
		Button buttonGabageRestoreFile = (Button) v.findViewById(R.id.mydocument_gabage_restoreFile);
		buttonGabageDelFile.setVisibility(View.GONE);
		buttonGabageRestoreFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DirEntry temp = (DirEntry) listView.getAdapter().getItem(position);
				String tempFileId = temp.getFileid();
				facade.requestRecover(tempFileId, temp.getFootprint(), GroupDocument.this);
				mPopupWindow.dismiss();
				initData(currentFileId, true);
			}
		});
		mPopupWindow.setFocusable(true);
		// A background drawable is set so the focusable popup can be dismissed by touching outside
		// it or pressing back.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.mydocument_LiearLayout),
				Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Delete is hidden. "Open with" and "download only" both go through downloadAndOpenStyle and
	 * differ only in isStyle.
	 */
	private void showPopupWindow(final int position) {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mLayoutInflater.inflate(R.layout.mydocument_item_popwindow,
				null);
		final PopupWindow mPopupWindow = new PopupWindow(v,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		Button buttonDelDocument = (Button) v
				.findViewById(R.id.mydocument_popWindow_deleteDocument);
		Button buttonOpenStyle = (Button) v
				.findViewById(R.id.mydocument_popWindow_openStyle);
		Button buttonDownloadLocal = (Button) v
				.findViewById(R.id.mydocument_popWindow_downloadLocal);
		buttonDelDocument.setVisibility(View.GONE);
		buttonOpenStyle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
				downloadAndOpenStyle(position, true);
			}
		});

		buttonDownloadLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
				downloadAndOpenStyle(position, false);
			}
		});

		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.mydocument_LiearLayout),
				Gravity.BOTTOM, 0, 0);
	}
	
	boolean mDelayOpen = false;
	boolean mDeleyOpenStyle = false;
	int mOpenStylePos;

	/**
	 * Position and isStyle are stored in fields because when a download is needed, dhandler calls
	 * openStyle later with these saved values. If the state is already 3, openStyle runs
	 * immediately.
	 */
	public void downloadAndOpenStyle(int position, boolean isStyle) {
		mDeleyOpenStyle = false;
		mOpenStylePos = position;
		mIsStyle = isStyle;
		flagDownProgress = true;
		DirEntry temp = (DirEntry) listView.getAdapter().getItem(position);
		String tempFileId = temp.getFileid();
		facade.requestDownload(tempFileId);
		downloadInfo = facade.getDownloadInformation(tempFileId);
		assert downloadInfo != null;
		if (3 != downloadInfo.getState()) {
			DirEntry dirEntry = facade.getDirEntry(tempFileId, this);
			String downFileName = dirEntry.getFname();

			downFsize = downloadInfo.getSize();
			downFlength = downloadInfo.getLength();
			initProgressDownload(downFsize, downFlength, downFileName);
			downFile(tempFileId);
			mDeleyOpenStyle = true;
		}
		if (!mDeleyOpenStyle)
			openStyle(position, isStyle);
	}

	/**
	 * Does nothing unless the download info exists and is in state 3. isStyle true opens the file
	 * with an external viewer; false only shows a toast naming the downloaded file.
	 */
	private void openStyle(int position, boolean isStyle) {
		DirEntry temp = (DirEntry) listView.getAdapter().getItem(position);
		DownloadInfomation info = facade
				.getDownloadInformation(temp.getFileid());
		if ((info != null) && (3 == info.getState())) {
			if (isStyle) {
				openFile(info.getPath());
			} else {
				String downFileName = temp.getFname();
				Toast.makeText(GroupDocument.this,
						"你的" + downFileName + " 下载好了", 1000).show();
			}
		}
	}
	
	/**
	 * Pictures go to ImageViewer with path and name, and text goes to WebViewActivity with path
	 * and size. Any other name returns without starting anything, as does a download not in state
	 * 3.
	 */
	private void viewFile(String fileid) {
		DownloadInfomation info = facade.getDownloadInformation(fileid);
		if ((info != null) && (3 == info.getState())) {
			DirEntry entry = facade.getDirEntry(fileid, this);
			Intent intent = new Intent();
			if (isPicture(entry.getFname())) {
				intent.putExtra("file", info.getPath());
				intent.putExtra("filename", entry.getFname());
				intent.setClass(this, ImageViewer.class);
			} else if (isTxt(entry.getFname())) {
				intent.putExtra("file", info.getPath());
				intent.putExtra("fileSize", entry.getFsize());
				intent.setClass(this, WebViewActivity.class);
			} else {
				return;
			}
			startActivity(intent);
		}
	}

	/**
	 * The loop continues while flagDownProgress is set and the state is 1 or 4. Each pass
	 * refreshes downloadInfo and the sizes, waits 200 ms and posts one message. Any other state
	 * ends the loop, and the closing message below lets dhandler see that final state.
	 */
	private void downFile(final String tempFileId) {
		new Thread() {
			public void run() {
				while (flagDownProgress) {
					if ((1 == downloadInfo.getState())
							|| (4 == downloadInfo.getState())) {
						downloadInfo = facade
								.getDownloadInformation(tempFileId);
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
					} else {
						break;
					}
				}
				// one last message so the dialog sees the final state
				Message endmsgMessage = dhandler.obtainMessage();
				endmsgMessage.obj = tempFileId;
				endmsgMessage.sendToTarget();
			}
		}.start();
	}

	/**
	 * Ignores messages while the download dialog is gone or hidden. Because its button sets pdDown
	 * to null, late messages after a cancel do nothing.
	 */
	Handler dhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (pdDown != null && pdDown.isShowing()) {
				int state = downloadInfo.getState();
				// The download is finished: the dialog closes, and the pending open runs once with
				// its flag reset so a later message cannot repeat it.
				if (state == 3) {
					pdDown.dismiss();
					if (mDeleyOpenStyle) {
						openStyle(mOpenStylePos, mIsStyle);
						mDeleyOpenStyle = false;
					} else if (mDelayOpen) {
						viewFile((String) msg.obj);
						mDelayOpen = false;
					}

				} else if (flagDownProgress
						&& !(state == 2)) {
					// The percentage is computed in double then truncated: 250 of 1000 bytes gives
					// 25. A zero length makes the quotient infinite or NaN, which the int cast
					// turns into Integer.MAX_VALUE or 0.
					int tempcurrentPro = (int) ((downFsize * 1.0 / downFlength) * 100);
					if (pdDown != null) {
						pdDown.setProgress(tempcurrentPro);
						pdDown.setMax(100);
					}
				} else
					pdDown.dismiss();
			}
		}
	};

	/**
	 * The MIME type comes from the file name, and ACTION_VIEW lets the system choose an app to
	 * show the local file.
	 */
	private void openFile(String path) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File f = new File(path);
		String type = GroupFileType.getMIMEType(f.getName());
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	/**
	 * Below the top, loads the parent of the current folder; at "g_0", returns to ListActivity and
	 * finishes this screen.
	 */
	public void returnUpFolder() {
		if (!"g_0".equals(currentFileId)) {
			parentFileId = facade
					.getDirEntry(currentFileId, this).getParent();
			initData(parentFileId, false);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, ListActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check ignores the auto-repeats of a held back key, so one press moves
		// up only one level.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			returnUpFolder();
		}
		return false;
	}

	private String getCurrentFileName() {
		String s;
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		// With no entry for the current id, ListActivity is started and the title is set to null.
		if (dirEntry == null) {
			Intent intent = new Intent(this, ListActivity.class);
			startActivity(intent);
			s = null;
		} else {
			s = dirEntry.getFname();
		}
		return s;
	}

	/**
	 * The dialog's button clears flagProgress so the poller stops and the list renders. It then
	 * leaves for ListActivity at the top, or loads the parent folder otherwise.
	 */
	private void initProgressBar() {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		String currentFileName = dirEntry.getFname();
		pd = new UProgressDialog(this, currentFileName);
		pd.setButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				flagProgress = false;
				if (currentFileId.equals("g_0")) {
					Intent intent = new Intent(GroupDocument.this,
							ListActivity.class);
					startActivity(intent);
					finish();
				} else {
					parentFileId = facade
							.getDirEntry(currentFileId, GroupDocument.this)
							.getParent();
					initData(parentFileId, false);
				}
			}
		});
		pd.show();
	}

	/**
	 * The dialog is titled with the downloaded file's name. Its button dismisses it, sets pdDown
	 * to null and clears flagDownProgress, which ends the downFile loop and makes dhandler ignore
	 * later messages.
	 */
	private void initProgressDownload(long currentFileLength, long FileLength,
			String downFileName) {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		String currentFileName = dirEntry.getFname();
		pdDown = new UProgressDialogDown(this, downFileName);
		pdDown.setButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pdDown != null) {
					pdDown.dismiss();
					pdDown = null;
				}
				flagDownProgress = false;
			}
		});
		pdDown.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent intent = getIntent();
			// "isRead" is read from the intent that started this activity, not from the returned
			// data.
			boolean isRead = intent.getExtras().getBoolean("isRead");
			if (!isRead) {
				Toast.makeText(GroupDocument.this, "当前文件夹无法打开", 1000).show();
			} else {
				parentFileId = facade
						.getDirEntry(currentFileId, GroupDocument.this)
						.getParent();
				initData(parentFileId, false);
			}
		}
	}

	/**
	 * Returns the instance last stored by onCreate, or a newly constructed one when none has been
	 * stored.
	 */
	public static GroupDocument getInstance() {
		if (myDocumentinstance == null) {
			myDocumentinstance = new GroupDocument();
		}
		return myDocumentinstance;
	}

}
