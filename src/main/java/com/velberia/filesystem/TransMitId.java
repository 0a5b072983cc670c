/*
 * TransMitId holds, in static fields shared by every call, the state for opening a file from the
 * list. The first init, taken while the stored fileId is null, saves the context and Facade,
 * builds the progress dialog, collects the image siblings and their position, and requests the
 * download. Later calls block until the download has a path, then build an Intent for ImageViewer
 * (images) or WebViewActivity (".txt"). Methods that read context or facade work only after that
 * first init.
 */
package com.velberia.filesystem;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.velberia.activity.ImageViewer;
import com.velberia.activity.WebViewActivity;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.DownloadInfomation;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TransMitId {
	
	static ProgressDialog progressDialog;
	static String fileId = null;
	static Context context;
	static Facade facade;
	static DirEntry fileDir = null;
	static List<String> fileIds ;
	static int position;
	static int transPosition;
	static DownloadInfomation downLoadFile = null;
	static boolean isRead;
	static String filePath = null;
	static Intent intent;
	
	private TransMitId() {
	}
	
	/**
	 * The branch depends on the stored fileId, not the argument: once it is set, any id given is
	 * downloaded and parsed. setFileId(null) brings back the first-call branch.
	 */
	private static void init(String fileId,Context context){//初始化，得到List<fileIds>,position
		if(TransMitId.fileId == null){
		
			TransMitId.fileId = fileId;
			System.out.println("报告首长！文件id:"+ fileId);
			System.out.println("报告首长！系统文件id:"+TransMitId.fileId);
			TransMitId.context = context;
			progressDialog = readFromWeb(context);
			facade = Facade.getInstances();
			fileDir = facade.getDirEntry(fileId, context);
			fileIds = findImageFiles(fileId);
			position = getPosition(fileIds);
			
			downLoadFile = facade.getDownloadInformation(fileId);
			facade.requestDownload(fileId);
			downLoadFile = facade.getDownloadInformation(fileId);
			filePath = downLoadFile.getPath();
		}else{
			
			filePath = downLoadFileFromWeb(fileId);
			intent = parseIntent(fileId);
			
		}
	}
	
	public static boolean setFileId(String fileId){
		TransMitId.fileId = fileId;
		return true;
	}
	
	public static String getFileId(){
		
		return fileId;
	}
	
	/**
	 * The test is case-sensitive: "a.jpg" and "b.txt" count, but "c.JPG" does not. The result is
	 * also kept in the static isRead.
	 */
	public static boolean isRead(String fileId,Context context) {//判断是图片还是文本等,以便于打开
		
		init(fileId,context);
		
		isRead = (fileDir.getFname().endsWith(".bmp") ||fileDir.getFname().endsWith(".jpg") ||fileDir.getFname().endsWith(".png"))
					||
				fileDir.getFname().endsWith(".txt");
		System.out.println("fileId是否相等"+(fileId==TransMitId.fileId));
		return isRead ;
	}
	/**
	 * Uses the context saved by the first init.
	 */
	public static Intent getIntent(String fileId){
		 init(fileId,context);
		 
		return intent;
	}
	
	/**
	 * Images take their path from downLoadFile and ".txt" files from filePath. Any other extension
	 * returns null.
	 */
	public static Intent parseIntent(String fileId) {
		fileDir = facade.getDirEntry(fileId, context);
		Intent intent = null;
		if((fileDir.getFname().endsWith(".bmp") ||fileDir.getFname().endsWith(".jpg") ||fileDir.getFname().endsWith(".png"))){
			intent = new Intent();
			intent.putExtra("file", downLoadFile.getPath());
			intent.putExtra("filename", fileDir.getFname());
			intent.setClass(context, ImageViewer.class);
		}else if(fileDir.getFname().endsWith(".txt")){
			intent = new Intent();
			
			intent.putExtra("file",filePath);
			intent.putExtra("fileSize", fileDir.getFsize());
			intent.setClass(context, WebViewActivity.class);
		}
		return intent;
	}
	
	
	/**
	 * The argument is ignored; the result is true once some path has been recorded.
	 */
	public static boolean  openImageFromSD(String fileId){
		return filePath != null;
	}
	
	/**
	 * Scans the file children of the entry's parent. For children "a.jpg", "b.txt" and "c.png" it
	 * returns the ids of a and c, including the given file when it is an image.
	 */
	public static ArrayList<String> findImageFiles(String fileId){
		ArrayList<String> imagesFileIds = new ArrayList<String>();
		DirEntry fileEntry = facade.getDirEntry(fileId, context);
		String parentId = fileEntry.getParent();
		DirEntry parentDir = facade.getDirEntry(parentId, context);
		Vector<String> childIds = parentDir.getFileChildIds();
		for(int i = 0; i < childIds.size(); i++){
			String childId = childIds.get(i);
			DirEntry childEntry = facade.getDirEntry(childId, context);
			if((childEntry.getFname().endsWith(".bmp") ||childEntry.getFname().endsWith(".jpg") ||childEntry.getFname().endsWith(".png"))){
				imagesFileIds.add(childId);
			}
		}
		return imagesFileIds;
	}
	
	/**
	 * Returns the index of the stored fileId, or -1 when it is not in the list, such as for a
	 * ".txt" file.
	 */
	private static int getPosition(List<String> fileIds){
		int position = -1;
		for(int i = 0; i < fileIds.size();i++)
		{
			String fileId = fileIds.get(i);
			if(fileId.equals(TransMitId.fileId)){
				position = i;
				return position ;
			}
		}
		return position;
	}
	
	public static int setTransPosition(int position){
		transPosition = position;
		return transPosition;
	}

	public static int getTransPosition() {
		return transPosition;
	}
	
	/**
	 * The dialog is built but not shown here; its button only cancels it.
	 */
	public static ProgressDialog readFromWeb(Context context){

		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle("小提示");
		dialog.setMessage("正在下载中,请稍后...");
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Blocks the calling thread, polling every 200 ms with no limit: first until download info
	 * exists, then until its path is non-null. A download is requested only when one of them is
	 * missing.
	 */
	public static  String downLoadFileFromWeb(String fileId){
		
		System.out.println("FileId:"+fileId);
		
		downLoadFile = facade.getDownloadInformation(fileId);
		if(downLoadFile == null)
			facade.requestDownload(fileId);
		while (downLoadFile == null) {
			downLoadFile = facade.getDownloadInformation(fileId);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.println("报告首长！downLoadFile:"+downLoadFile);
		filePath = downLoadFile.getPath();
		System.currentTimeMillis();

		if(filePath == null)
			facade.requestDownload(fileId);
		// Rereads the path from the same DownloadInfomation object, so the loop ends only when
		// that object gets a path.
		while (filePath == null   ) {
			filePath = downLoadFile.getPath();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return filePath;
		
	}

}
