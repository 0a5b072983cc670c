/*
 * Uploads one local file to the remote photo folder unless it is already known. run hashes the
 * file with SHA-1 and stops if the upload cache already holds a record for that hash. It also
 * stops if the photo folder already has a child with the same name and hash, after making sure the
 * folder entry exists and is loaded. Otherwise it registers an UploadInfomation in the cache, gets
 * an upload URL from WebClient and posts the file through uploadFile. That method's progress
 * listener keeps writing into the same registered object.
 */
package com.velberia.filesystem.thread;

import com.velberia.filesystem.bean.CustomMultiPartEntity;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.UploadInfomation;
import com.velberia.filesystem.core.FileSystem;
import com.velberia.filesystem.core.UploadCacheDataManager;
import com.velberia.filesystem.core.WebClient;
import com.velberia.filesystem.util.Sha1Util;

import java.io.File;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class UploadTask implements Runnable {

	private static final String TAG = "UploadTask";
	private String filePath = null;
	private UploadCacheDataManager uploadCacheDataManager = null;
	private UploadInfomation uploadInfomation = null;
	private String sha1 = null;
	
	/**
	 * Only records the path and the cache singleton; hashing and all network work wait until run.
	 */
	public UploadTask(String filePath) {
		this.filePath = filePath;
		uploadCacheDataManager = UploadCacheDataManager.getInstances();
	}

	@Override
	public void run() {
		boolean isUpload = false;

		sha1 = Sha1Util.getFileSha1(filePath);
		// A record for this hash means an upload was already registered, so this task does nothing
		// more.
		uploadInfomation = uploadCacheDataManager.getUploadInformation(sha1);
		if (uploadInfomation != null) {
			return;
		}

		uploadInfomation = new UploadInfomation();
		uploadInfomation.setState(4);
		uploadInfomation.setPath(filePath);
		uploadInfomation.setSha1(sha1);

		FileSystem fileSystem = FileSystem.getInstances();
		DirEntry myPhotoDirEntry = fileSystem.getMyPhotoDirEntry();
		if (myPhotoDirEntry == null) {
			fileSystem.createMyPhotoFolderDirEntry();
			myPhotoDirEntry = fileSystem.getMyPhotoDirEntry();
		}

		// An entry not marked complete is first fetched through FileSystem.dir, before its
		// children are read below.
		if (!myPhotoDirEntry.isComplete()) {
			fileSystem.dir(myPhotoDirEntry.getFileid());
		}

		Vector<DirEntry> fileDirEntrys = myPhotoDirEntry.getFileChilds();
		// Keeps the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
		// with no slash gets lastIndexOf -1 and so keeps the whole path.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
		uploadInfomation.setFileName(fileName);

		isUpload = true;

		int j = fileDirEntrys.size();
		for (int i = 0; i < j; i++) {
			DirEntry dirEntry = fileDirEntrys.get(i);
			System.out.println("上传文件名:" + fileName);
			if (dirEntry.getFname().equals(fileName)) {
				System.out.println("旧sha1" + dirEntry.getFsha().toUpperCase());
				System.out.println("新sha1" + sha1);
			}
			// The server hash is upper-cased but the local hash is not, so a match needs the local
			// hash to be upper-case as well.
			if (dirEntry.getFname().equals(fileName) && dirEntry.getFsha().toUpperCase().equals(sha1)) {
				
				return;
			}
		}

		File uploadFile = new File(filePath);
		if (isUpload) {
			// Registering before the transfer lets a later run with the same hash find this record
			// at the lookup step; the catch in uploadFile removes it again on failure.
			uploadCacheDataManager.putUploadInformation(uploadInfomation);
			String urlPath = WebClient.getInstances().simpleUpload(filePath);
			uploadFile(urlPath, uploadFile);
		} else { // 如果已经是最新文件了
			uploadInfomation.setSize((int) uploadFile.length());
			uploadInfomation.setLength((int) uploadFile.length());
			uploadCacheDataManager.putUploadInformation(uploadInfomation);
		}
	}
	
	/**
	 * Null until run has hashed the file.
	 */
	public String getSha1() {
		return sha1;
	}

	/**
	 * Sends the file as one multipart POST on the calling thread and records progress, total
	 * length and final state on uploadInfomation.
	 */
	public String uploadFile(String actionUrl, File uploadFile) {
		HttpClient httpClient = new DefaultHttpClient();
		
		HttpContext httpContext = new BasicHttpContext();
	
		HttpPost httpPost = new HttpPost(actionUrl);

		System.out.println("开始上传" + filePath);
		try {
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

				@Override
				public void transferred(long num) {
					// Each callback overwrites the size with the count it receives, narrowed to
					// int.
					uploadInfomation.setSize((int) num);
				}
			});
			multipartContent.addPart("uploaded_file", new FileBody(uploadFile));
			long totalSize = multipartContent.getContentLength();
			// The total is also narrowed to int, so lengths above Integer.MAX_VALUE do not survive
			// unchanged.
			uploadInfomation.setLength((int) totalSize);

			httpPost.setEntity(multipartContent);

			HttpResponse response = httpClient.execute(httpPost, httpContext);

			// Only status 200 moves the state to 3; any other status leaves state 4 and keeps the
			// cache record.
			if (response.getStatusLine().getStatusCode() == 200) {
				uploadInfomation.setState(3);
			}

			System.out.println("上传成功" + filePath);
		} catch (Exception e) {
			System.out.println("上传处错误了" + e.getMessage());
			// 上传失败，去掉登记，以后同一文件可以重新上传
			uploadCacheDataManager.removeUploadInformation(sha1);
		}

		return null;
	}
}
