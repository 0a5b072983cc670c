/*
 * Shows one folder of the file tree held by Facade as a list, and lets the user move between
 * folders and open files. initData asks the facade for a folder's entry, may show a waiting
 * dialog, and starts requestThread. requestThread polls until the entry is complete and then
 * signals mHandler, which rebuilds listDirEntry, mData and the adapter on the main thread.
 * currentFileId and parentFileId track the place in the tree, and "i_0" is treated as the root.
 * Opening a file polls the facade for download information, then repeats downFile and dhandler
 * about every 200 ms to drive a progress dialog until the download reaches state 3, when the file
 * is handed to a viewer.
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecSharedDocument extends ParentPassLockActivity {// 文件夹列表界面
	LinearLayout mydocument_LiearLayout;// 最外层linearLayout

	TextView mydocument_textView_top;// 顶部文字标题
	ImageView mydocument_imageView_topRight;// 顶部右侧图片刷新

	ListView listView;
	GroupAdapter adapter;
	ProgressDialog pd = null;
	ProgressDialog pdDown = null;
	Facade facade;
	List<DirEntry> listDirEntry;// 保存目录下的子文件夹和子文件
	List<Map<String, Object>> mData;
	/**
	 * Id of the folder being shown. At "i_0" (the root), returnUpFolder and the "返回" button leave
	 * for ListActivity instead of moving up.
	 */
	String currentFileId = "i_0";
	/**
	 * Set only when moving up, from the facade's parent of currentFileId. initListDirEntry also
	 * gives it to the "上一层目录" row at position 0.
	 */
	String parentFileId = "i_0";
	/**
	 * Read by requestThread on another thread. While true it keeps waiting for the folder; false,
	 * set by the folder dialog's "返回", makes it stop waiting and render at once.
	 */
	volatile boolean flagProgress = true;
	/**
	 * Cleared by the download dialog's "返回" so that dhandler drops the next tick and the download
	 * loop ends. It is set again each time a file is opened.
	 */
	volatile boolean flagDownProgress = true;

	String currentDownFilePath;// 要打开的文件的路径
	/**
	 * Bytes so far and total bytes of the current download, as last read from downloadInfo;
	 * dhandler turns them into a percentage.
	 */
	long downFsize;
	long downFlength;
	DownloadInfomation downloadInfo;
	/**
	 * Set to the newest instance in onCreate and returned by getInstance.
	 */
	private static RecSharedDocument RecSharedDocumentinstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydocument);

		initView();
		initData(currentFileId, false);

		ApplicationManager.getInstance().addActivity(this);
		RecSharedDocumentinstance = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each stop registers this screen's layout and root layout id with the Facade singleton,
		// as SettingActivity does for its own layout.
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

		// 得到焦点
		mydocument_textView_top.setFocusable(true);
		mydocument_textView_top.requestFocus();
		mydocument_textView_top.setFocusableInTouchMode(true);
	}

	/**
	 * With isRefresh false, the waiting dialog appears only for a folder whose entry is not yet
	 * complete; with true (the refresh image) it always appears. Either way requestThread renders
	 * the listing once it stops waiting.
	 */
	private void initData(String fileId, boolean isRefresh) {
		flagProgress = true;
		currentFileId = fileId;
		facade = Facade.getInstances();

		if (!isRefresh) {
			facade.requestDirEntry(currentFileId, this);
			DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
			if (!"file".equals(dirEntry.getFtype())) {
				if (!(dirEntry.isComplete())) {// 未完成的话，弹出进度框

					initProgressBar();
				}
			}
		} else {
			facade.requestDirEntry(currentFileId, this);
			facade.getDirEntry(currentFileId, this);
			initProgressBar();
		}

		RecSharedDocument.requestThread r = new requestThread();
		Thread t1 = new Thread(r);
		t1.start();
	}

	/**
	 * Builds the rows in display order: position 0 is a made-up "上一层目录" entry carrying
	 * parentFileId, then the child folders, then the child files. For an entry of type "file" only
	 * the made-up row is added. The click handlers rely on position 0 being that row.
	 */
	private void initListDirEntry() {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);

		listDirEntry = new ArrayList<DirEntry>();
		DirEntry tempDirEntry = new DirEntry();

		tempDirEntry.setFileid(parentFileId);
		tempDirEntry.setFname("上一层目录");
		listDirEntry.add(tempDirEntry);

		List<DirEntry> listChildFolder = dirEntry.getFolderChilds();// 子文件夹
		List<DirEntry> listChildFile = dirEntry.getFileChilds();// 子文件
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
	 * Builds one icon and name map per listDirEntry item in the same order, so index i of mData
	 * and index i of listDirEntry describe the same row. The type string from GroupFileType picks
	 * the icon, and any unmatched type falls back to icon_filenormal.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < listDirEntry.size(); i++) {// 初始化数据
			DirEntry dirEntry = listDirEntry.get(i);
			String filename = dirEntry.getFname();
			dirEntry.getFileid();
			Map<String, Object> map = new HashMap<String, Object>();

			// 初始化
			String fileType = GroupFileType.getInstance().getFileType(dirEntry);
			if ("docType".equals(fileType)) {// 表示doc类型的文件
				map.put("mydocument_imageView_left", R.drawable.icon_doc);
			} else if ("pdfType".equals(fileType)) {// 表示pdf类型的文件
				map.put("mydocument_imageView_left", R.drawable.icon_pdf);
			} else if ("pptType".equals(fileType)) {// 表示ppt类型的文件
				map.put("mydocument_imageView_left", R.drawable.icon_ppt);
			} else if ("txtType".equals(fileType)) {// 表示txt类型的文件
				map.put("mydocument_imageView_left", R.drawable.icon_text);
			} else if ("xlsType".equals(fileType)) {// 表示xls类型的文件
				map.put("mydocument_imageView_left", R.drawable.icon_xls);
			} else if ("pirtureType".equals(fileType)) {// 表示图片类型的文件
				map.put("mydocument_imageView_left",
						R.drawable.icon_picturenormal);
			} else if ("folderType".equals(fileType)) {// 文件夹类型
				map.put("mydocument_imageView_left",
						R.drawable.image_icon_folder);
			} else if ("mp3Type".equals(fileType)) {// mp3
				map.put("mydocument_imageView_left", R.drawable.icon_music);
			} else if ("gabageType".equals(fileType)) {// 表示garbage类型的文件
				map.put("mydocument_imageView_left",
						R.drawable.image_icon_gabage_empty);
			} else {
				map.put("mydocument_imageView_left", R.drawable.icon_filenormal);
			}
			map.put("mydocument_textView_content", filename);
			list.add(map);
		}

		return list;
	}

	/**
	 * Runs on each render from mHandler. It sets the title to the current folder name and installs
	 * the refresh, click and long-click listeners again, replacing the earlier ones.
	 */
	private void setView() {
		mydocument_textView_top.setText(getCurrentFileName());

		mydocument_imageView_topRight
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both lists are emptied before reloading; initData then shows the dialog
						// even for a complete folder, because isRefresh is true.
						if (listDirEntry != null) {
							listDirEntry.clear();
						}
						if (mData != null) {
							mData.clear();
						}
						initData(currentFileId, true);
					}
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirEntry tempDirEntry = (DirEntry) (listView.getAdapter()
						.getItem(position));
				// A file goes to MyDocumentContent with request code 101, and its result comes
				// back to onActivityResult. Any other row is a folder or the parent row.
				if ("file".equals(tempDirEntry.getFtype())) {
					Intent intent = new Intent(RecSharedDocument.this,
							MyDocumentContent.class);// 点击file，进入其详情
					Bundle bundle = new Bundle();
					bundle.putString(
							"dirEntryId",
							((DirEntry) (listView.getAdapter().getItem(
									position))).getFileid());
					intent.putExtras(bundle);
					startActivityForResult(intent, 101);
				} else {
					// Position 0 is the made-up parent row. returnUpFolder handles it, rather than
					// loading the id the row carries.
					if (position == 0) {// 上一层目录
						returnUpFolder();
					} else {
						DirEntry temp = (DirEntry) listView.getAdapter()
								.getItem(position);
						currentFileId = temp.getFileid();
						initData(currentFileId, false);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirEntry dirEntry = (DirEntry) (listView.getAdapter()
						.getItem(position));
				dirEntry.getFileid();

				// Only files get the popup, but the long press is consumed either way.
				if ("file".equals(dirEntry.getFtype())) {
					showPopupWindow(position);

				}
				// Returning true reports the long press as handled, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Shows a bottom popup whose button opens the file at position. The button waits in a
	 * background thread until the facade returns download information. Then, on the main thread,
	 * it either opens the file at once or shows the download dialog and starts the downFile and
	 * dhandler loop.
	 */
	private void showPopupWindow(final int position) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = factory.inflate(R.layout.recsharedocument_popwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(v,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);

		Button buttonOpenStyle = (Button) v
				.findViewById(R.id.recsharedocument_openStyle);
		buttonOpenStyle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();

				DirEntry temp = (DirEntry) listView.getAdapter()
						.getItem(position);
				// 判断查看的文件是否已存在本地,若存在直接打开，则不存在，先下载再打开
				final String tempFileId = temp.getFileid();
				// Set again for each open, so a "返回" from an earlier download does not silence
				// this one.
				flagDownProgress = true;
				facade.requestDownload(tempFileId);
				downloadInfo = facade.getDownloadInformation(tempFileId);

				// The download is requested again every 200 ms until the facade returns download
				// information. This wait runs in its own thread, and the rest on the main thread.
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

						runOnUiThread(new Runnable() {
							public void run() {
								currentDownFilePath = downloadInfo.getPath();
								// 判断是否执行下载过程并弹出进度条
								if (3 != downloadInfo.getState()) {

									DirEntry dirEntry = facade.getDirEntry(tempFileId,
											RecSharedDocument.this);
									String downFileName = dirEntry.getFname();
									downFsize = downloadInfo.getSize();// 起初大小
									downFlength = downloadInfo.getLength();// 总长度

									initProgressDownload(downFsize, downFlength, downFileName);// 弹出下载进度框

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

		// 使其聚集
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		// 在底部显示
		mPopupWindow.showAtLocation(
				(View) findViewById(R.id.mydocument_LiearLayout), Gravity.BOTTOM, 0,
				0);
	}

	// 在后台线程获取下载信息，再通知dhandler刷新进度
	private void downFile(final String tempFileId) {
		// Each call is one tick of the download loop. It reads fresh download information, polling
		// every 200 ms while none is returned, stores size and length, waits 200 ms more, then
		// posts the file id to dhandler. dhandler calls downFile again while the state is 1 or 4.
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

				downFsize = downloadInfo.getSize();// 起初大小
				downFlength = downloadInfo.getLength();// 总长度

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

	/**
	 * Opens a local file in another app through ACTION_VIEW. GroupFileType picks the MIME type
	 * from the file name.
	 */
	private void openFile(String path) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		File f = new File(path);

		String type = GroupFileType.getMIMEType(f.getName());
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(f), type);
		// 跳转
		startActivity(intent);
	}

	Handler dhandler = new Handler() {// 用来刷新下载进度条
		public void handleMessage(Message msg) {

			// After the dialog's "返回" the download is neither followed nor opened.
			if (!flagDownProgress) {
				return;
			}
			// States 1 and 4 keep the loop going: the bar shows size as a percent of length, e.g.
			// 512 of 2048 bytes gives 25, and downFile schedules the next tick. A length of 0
			// leaves the bar unchanged. A state other than 1, 3 or 4 ends the loop.
			if (1 == downloadInfo.getState()
					|| 4 == downloadInfo.getState()) {// 下载未完成，继续刷新进度

				if (downFlength != 0) {
					pdDown.setProgress((int) ((double) downFsize
							/ (double) downFlength * 100d));
					pdDown.setMax(100);
				}

				downFile(msg.obj.toString());

			} else if (3 == downloadInfo.getState()) {

				// 关闭进度条
				pdDown.dismiss();
				openFile(downloadInfo.getPath());
			}

		};
	};

	/**
	 * Waits off the main thread for the current folder's entry to become complete, checking once a
	 * second, then posts to mHandler to render. It reads the entry once and checks isComplete
	 * again on that same object. Clearing flagProgress ends the wait early, and the listing is
	 * rendered anyway.
	 */
	class requestThread implements Runnable {

		@Override
		public void run() {
			DirEntry dirEntry = facade.getDirEntry(currentFileId,
					RecSharedDocument.this);

			while (!dirEntry.isComplete()) {

				if (flagProgress == true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}

			}
			mHandler.sendEmptyMessage(0);
		}
	}

	// 定义Handler对象
	Handler mHandler = new Handler() {
		// Runs on the main thread. It closes the waiting dialog if one was ever created, then
		// rebuilds the title, rows, row maps and a new GroupAdapter over the same two lists.
		@Override
		public void handleMessage(Message msg) {
			if (pd != null) {
				pd.dismiss();
			}
			// 在这里更新UI
			setView();
			initListDirEntry();
			mData = getData();
			adapter = new GroupAdapter(RecSharedDocument.this, listDirEntry,
					mData);
			listView.setAdapter(adapter);
		}
	};

	/**
	 * Above the root it asks the facade for the current entry's parent, stores it in parentFileId
	 * and loads it. At "i_0" it starts ListActivity instead. The back key and the parent row both
	 * come here.
	 */
	public void returnUpFolder() {
		if (!"i_0".equals(currentFileId)) {
			parentFileId = facade.getDirEntry(currentFileId, this).getParent();
			initData(parentFileId, false);
		} else {
			Intent intent = new Intent();
			intent.setClass(RecSharedDocument.this, ListActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press moves up, so holding the key does not climb
		// several levels.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			returnUpFolder();
		}
		return false;
	}

	/**
	 * If the facade has no entry for currentFileId, ListActivity is started and the title is set
	 * to null.
	 */
	private String getCurrentFileName() {

		String s;
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		if (dirEntry == null) {
			Intent intent = new Intent(this, ListActivity.class);
			startActivity(intent);
			s = null;
		} else {
			s = dirEntry.getFname();
		}
		return s;
	}

	private void initProgressBar() {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		String currentFileName = dirEntry.getFname();
		pd = new UProgressDialog(this, currentFileName);
		pd.setButton("返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Clearing flagProgress lets requestThread stop waiting. At the root the user goes
				// to ListActivity. Elsewhere, initData loads the parent folder and sets the flag
				// true again for its own wait.
				flagProgress = false;
				if (currentFileId.equals("i_0")) {
					Intent intent = new Intent(RecSharedDocument.this,
							ListActivity.class);
					startActivity(intent);
				} else {
					parentFileId = facade.getDirEntry(currentFileId,
							RecSharedDocument.this).getParent();
					initData(parentFileId, false);
				}
			}
		});

		pd.show();
	}

	// 点击下载文件的进度条
	private void initProgressDownload(long currentFileLength, long FileLength,
			String downFileName) {
		DirEntry dirEntry = facade.getDirEntry(currentFileId, this);
		String currentFileName = dirEntry.getFname();
		// The dialog is titled with the file being downloaded. Its "返回" clears flagDownProgress,
		// so dhandler ignores later ticks, and reloads the current folder, with a dialog only if
		// that entry is incomplete.
		pdDown = new UProgressDialogDown(this, downFileName);

		pdDown.setButton("返回", new DialogInterface.OnClickListener() {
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
			// "isRead" comes back in the result data. false shows a toast; true moves up one
			// folder.
			Bundle b = data.getExtras();
			boolean isRead = b.getBoolean("isRead");
			if (isRead != true) {
				Toast.makeText(RecSharedDocument.this, "当前文件夹无法打开", 1000)
						.show();
			} else {
				parentFileId = facade.getDirEntry(currentFileId,
						RecSharedDocument.this).getParent();
				initData(parentFileId, false);
			}
		}
	}

	/**
	 * Returns the activity last created by onCreate. If none exists yet, it builds one with new,
	 * which does not go through onCreate.
	 */
	public static RecSharedDocument getInstance() {
		if (RecSharedDocumentinstance == null) {
			RecSharedDocumentinstance = new RecSharedDocument();
		}

		return RecSharedDocumentinstance;
	}

}
