/*
 * Opens a file entry whose id comes in the "dirEntryId" extra. For names ending in .bmp, .jpg or
 * .png it requests a download, then starts ImageViewer if a local path already exists. If not, a
 * spinner dialog appears and a thread checks every 300 ms until a path exists; the handler then
 * dismisses the dialog and reruns sendMsg2Activities, which finds the path. Any other name ends
 * the activity with an isRead=false result. The fileDir and downLoadFile fields are filled by
 * isRead and findFilePath, and later reads depend on those calls having run first.
 */
package com.velberia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.DownloadInfomation;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MyDocumentContent extends Activity {
	TextView myDocumentContentTextView;
	private Facade facade;
	private DirEntry fileDir;
	private DownloadInfomation downLoadFile;
	private ProgressDialog progressDialog;
	private String fileId;

	/**
	 * Progress value given to the download dialog; it stays 0 because the dialog is a spinner.
	 */
	private int temp = 0;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 273 is the code the polling thread sends once the image has a local path; the image
			// is then shown.
			if (273 == msg.what) {
				progressDialog.dismiss();
				sendMsg2Activities();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydocumentcontent);
		initView();
		ApplicationManager.getInstance().addActivity(this);
		// Must follow initView, which sets fileId and facade used by every lookup here.
		sendMsg2Activities();

	}

	private void initView() {
		Bundle bundle = this.getIntent().getExtras();
		fileId = bundle.getString("dirEntryId");
		myDocumentContentTextView = (TextView) findViewById(R.id.mydocumentcontent_textView_top);
		myDocumentContentTextView.setFocusable(true);
		myDocumentContentTextView.requestFocus();
		myDocumentContentTextView.setFocusableInTouchMode(true);
		facade = Facade.getInstances();
	}

	public void sendMsg2Activities() {

		// isRead also loads fileDir, which the next line reads; the extension test repeats
		// isRead's, so it holds whenever isRead returned true.
		if (isRead(fileId)) {
			if (fileDir.getFname().endsWith(".bmp")
					|| fileDir.getFname().endsWith(".jpg")
					|| fileDir.getFname().endsWith(".png")) {
				facade.requestDownload(fileId);
				// openImage fills downLoadFile, whose path is put into the bundle below.
				if (openImage(fileId)) {
					Bundle bundle2 = new Bundle();
					bundle2.putString("firstImage", fileId);
					bundle2.putString("file", downLoadFile.getPath());
					bundle2.putString("filename", fileDir.getFname());
					startActivity(new Intent(this, ImageViewer.class).putExtras(bundle2));

				} else {
					// On the rerun triggered by the handler, requestDownload is called again
					// before the path check succeeds.
					progressDialog = readFromWeb();
					// poll until the downloaded image has a local path, or the screen is left
					new Thread() {
						public void run() {
							try {
								while (!isFinishing()) {
									Thread.sleep(300);
									if (openImage(fileId)) {
										Message msg = new Message();
										msg.what = 273;
										handler.sendMessage(msg);
										break;
									}
								}
							} catch (Exception e) {
								// the dialog and the toast belong to the main thread
								runOnUiThread(new Runnable() {
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(MyDocumentContent.this,
												"出错啦：图片打不开了！", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}

					}.start();
				}

			}
		} else {
			// Non-image entries return RESULT_OK with isRead set to false, and this screen closes.
			Intent intent = new Intent();
			Bundle data = new Bundle();
			data.putBoolean("isRead", false);
			intent.putExtras(data);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}

	/**
	 * Decides by file name only, and endsWith is case-sensitive: "photo.jpg" gives true,
	 * "photo.JPG" gives false.
	 */
	public boolean isRead(String fileId) {
		fileDir = facade.getDirEntry(fileId, MyDocumentContent.this);
		return fileDir.getFname().endsWith(".bmp")
				|| fileDir.getFname().endsWith(".jpg")
				|| fileDir.getFname().endsWith(".png");
	}

	private String findFilePath(String fileId) {
		downLoadFile = facade.getDownloadInformation(fileId);
		return downLoadFile.getPath();

	}

	/**
	 * Any non-null path, even an empty one, counts as openable; null means the download has not
	 * produced a file yet.
	 */
	private boolean openImage(String fileId) {
		String path = "";
		path = findFilePath(fileId);
		if (path != null)
			return true;
		else
			return false;

	}

	/**
	 * Pairs each child entry with the id at the same index in getFileChildIds, so the two vectors
	 * must list children in the same order. It collects the ids of sibling images using the same
	 * extension test.
	 */
	private List<String> findImageFiles(String fileId) {
		List<String> list = new ArrayList<String>();
		DirEntry fileEntry = facade.getDirEntry(fileId,
				MyDocumentContent.this);
		String parentId = fileEntry.getParent();
		DirEntry parentDir = facade.getDirEntry(parentId,
				MyDocumentContent.this);

		Vector<DirEntry> childEntrys = parentDir.getFileChilds();
		Vector<String> childIds = parentDir.getFileChildIds();
		for (int i = 0; i < childEntrys.size(); i++) {
			DirEntry childEntry = childEntrys.get(i);
			if (childEntry.getFname().endsWith(".bmp")
					|| childEntry.getFname().endsWith(".jpg")
					|| childEntry.getFname().endsWith(".png")) {
				String childId = childIds.get(i);
				list.add(childId);
			}
		}
		return list;
	}

	/**
	 * Cancelable, so the user can dismiss the spinner with back; the polling thread keeps running
	 * until the activity is finishing.
	 */
	private ProgressDialog readFromWeb() {

		ProgressDialog dialog = new ProgressDialog(MyDocumentContent.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle("小提示");
		dialog.setMessage("正在下载中,请稍后...");
		dialog.setMax(100);
		dialog.setProgress(temp);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;

	}

}
