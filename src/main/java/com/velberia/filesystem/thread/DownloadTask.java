/*
 * Downloads one file, named by fileId, into its own folder under the download directory, writing
 * to a ".tmp" sibling and renaming it to the final name once the stream ends. The constructor
 * resolves both paths from the cached DirEntry and takes the DownloadInfomation record from
 * DownloadCacheDataManager, creating it or resetting its state to 4 when the expected hash
 * changed. run() skips the transfer when the final file already has the expected SHA-1 and
 * otherwise calls download(). Both paths report progress and outcome through that same record:
 * state 1 while transferring, 2 on failure and 3 on success.
 */
package com.velberia.filesystem.thread;

import android.util.Log;

import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.DownloadInfomation;
import com.velberia.filesystem.core.CacheDataManager;
import com.velberia.filesystem.core.DownloadCacheDataManager;
import com.velberia.filesystem.core.WebClient;
import com.velberia.filesystem.util.Sha1Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public class DownloadTask implements Runnable{
	private final static String TAG = "DownloadTask";
	
	private String fileId  ;
	private String directory = null;
	private String tmpPath = null;
	private String path = null;
	
	/**
	 * 缓存下载内容的管理器 
	 */
	private DownloadCacheDataManager downloadCacheDataManager;
	/**
	 * 下载状态信息
	 */
	private  DownloadInfomation downloadInfomation;
	
	/**
	 * CacheDataManager must already hold a DirEntry for fileId, or getFname throws. fileId is
	 * appended straight onto the download directory string, with no separator added.
	 */
	public DownloadTask(String fileId){
		this.fileId = fileId;
		downloadCacheDataManager = DownloadCacheDataManager.getInstances();
		directory = DownloadTaskManager.getInstances().getDownloadDirectory() + fileId;
		File dirDir = new File(directory);
		if(!dirDir.exists()){
			dirDir.mkdirs();
		}
		DirEntry tmpDirEntry = CacheDataManager.getInstances().getDirEntry(fileId);
		tmpPath = directory + File.separator + tmpDirEntry.getFname() + ".tmp";
		path = directory + File.separator + tmpDirEntry.getFname();
		
		// An existing record is changed in place, so its hash and state stay tied to the object
		// the cache manager returned.
		downloadInfomation = downloadCacheDataManager.getDownloadInformation(fileId);
		String fsha = tmpDirEntry.getFsha().toUpperCase();
		if(downloadInfomation == null){
			downloadInfomation = new DownloadInfomation();
			downloadInfomation.setFileId(fileId);
			downloadInfomation.setHash(fsha);
			downloadInfomation.setState(4);
			downloadCacheDataManager.putDownloadInformation(downloadInfomation);
		}else{
			String cacheHash = downloadInfomation.getHash();
			// A changed server hash means any earlier progress belongs to another file version, so
			// the state drops back to 4.
			if(!fsha.equals(cacheHash)){
				downloadInfomation.setHash(fsha);
				downloadInfomation.setState(4);
			}
		}
	}
	

	@Override
	public void run() {
		// A file name that resolves outside this file's folder, for example one holding "..",
		// fails the task with state 2 before anything is read or written.
		if(!isInsideDirectory(path) || !isInsideDirectory(tmpPath)){
			Log.d(TAG, "开始出错");
			downloadInfomation.setState(2);
			return;
		}
		File downloadFile = new File(path);
		// The hash is read from the cache again here, not taken from the constructor, so a change
		// made since then is honoured. The comparison is case-sensitive against the upper-cased
		// value.
		String fsha = CacheDataManager.getInstances().getDirEntry(fileId).getFsha().toUpperCase();
		if(downloadFile.exists()){
			String filesha = Sha1Util.getFileSha1(path);
			if(filesha.equals(fsha)){
				downloadInfomation.setPath(path);
				downloadInfomation.setHash(fsha);
				downloadInfomation.setState(3);
				DownloadTaskManager.getInstances().removeDownloadTaskFileId(fileId);
			}else{
				download(downloadFile);
			}
		}else{
			download(downloadFile);
		}
		
	}
	
	public String getFileId(){
		return fileId;
	}

	/**
	 * Canonical paths resolve ".." and links, and the trailing separator stops "/dl/f_1" from
	 * matching "/dl/f_10/x". An IOException counts as outside.
	 */
	private boolean isInsideDirectory(String filePath){
		try {
			String base = new File(directory).getCanonicalPath() + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The same containment check is repeated because this method is public and can be called
	 * without run().
	 */
	public void download(File file){
		BufferedInputStream bis = null;
		URLConnection connection = null;
		BufferedOutputStream bos = null;
		if(!isInsideDirectory(path) || !isInsideDirectory(tmpPath)){
			Log.d(TAG, "开始出错");
			downloadInfomation.setState(2);
			return;
		}
		try {
			System.out.println("开始下载");
			// The temp file is created or truncated before the connection is tried, so a null
			// connection still leaves an empty .tmp behind.
			bos = new BufferedOutputStream(
					new FileOutputStream(new File(tmpPath)));
			downloadInfomation.setState(1);
			connection = WebClient.getInstances().webSimpleDownload(fileId);
			System.out.println(connection + "为空");
			if ( connection == null) {
				Log.d(TAG, "开始出错");
				downloadInfomation.setState(2);
				return;
			}
			Log.d(TAG, "开始下载");
			// 获取文件大小
			int length = connection.getContentLength();

			// The length from getContentLength is -1 when the server sends none, and that value is
			// what ends up in both length and the final size.
			downloadInfomation.setSize(0);
			downloadInfomation.setLength(length);
			int size = 0;
			bis = new BufferedInputStream(connection.getInputStream());
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
				size += len;
				downloadInfomation.setSize(size);
			}
			bos.flush();
			downloadInfomation.setSize(length);
			// The old file is deleted first because whether File.renameTo replaces an existing
			// target depends on the platform.
			if(file.exists()){
				file.delete();
			}
			File tmpFile = new File(tmpPath);
			tmpFile.renameTo(new File(path));
			
			downloadInfomation.setPath(path);
			downloadInfomation.setState(3);
			Log.d(TAG, "下载成功");
			DownloadTaskManager.getInstances().removeDownloadTaskFileId(fileId);
		} catch (Exception e) {
			System.out.println("下载出现异常: " + e.getMessage());
			downloadInfomation.setState(2);
		} finally {
			try {
				if(bis!=null) {
					bis.close();
				}
				if(bos!=null){
					bos.close();
				}
			} catch (Exception e) {
				System.out.println("关闭流出现异常: " + e.getMessage());
			}
		}
	}
}
