/*
 * Routes download and upload calls to WebClientAPI with the user's "webclient" service stub. File
 * ids are converted by StringUtil.getRealFileId before sending. Uploads always go into the MyPhoto
 * folder, which is created through FileSystem when it is missing.
 */
package com.velberia.filesystem.core;

import com.velberia.filesystem.api.WebClientAPI;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.util.StringUtil;

import java.net.URLConnection;

/**
 * webclient类，对framework中的WebClientAPI统一处理
 *
 */
public class WebClient {
	
	private static WebClient webClient = null;
	
	private User user = null;
	
	private WebClient(){
		 // Captures the user once. Later account changes are not picked up by this singleton.
		 user = Account.getInstances().getUser();
	}
	
	public static synchronized WebClient getInstances(){
		if(webClient == null){
			webClient = new WebClient();
		}
		return webClient;
	}
	/**
	 * webclient下载
	 * @param fileid
	 * @return
	 */
	public URLConnection simpleDownload(String fileid){
		// The file id type is not checked. Every id is sent to the single simpleDownload call.
		fileid = StringUtil.getRealFileId(fileid);
		return WebClientAPI.simpleDownload(fileid, user.getServiceStubs().get("webclient"));
	}
	/**
	 * webclient online 下载
	 * @param fileid
	 * @return
	 */
	public URLConnection webSimpleDownload(String fileid){
		// "f_" ids and received "i_" ids go to websimpledownload, "g_" ids to the group call. Any
		// other type returns null.
		String fileType = StringUtil.getFileIdType(fileid);
		String realFileId = StringUtil.getRealFileId(fileid);
		// getFileIdType must not return null here, or equals throws a NullPointerException.
		if(fileType.equals("f_") || fileType.equals("i_")){
			return WebClientAPI.webSimpleDownload(realFileId, user.getServiceStubs().get("webclient"));
		}else if(fileType.equals("g_")){
			return WebClientAPI.webSimpleDownloadGFile(realFileId, user.getServiceStubs().get("webclient"));
		}
		return null;
	}
	/**
	 * webclient上传，上传到MyPhoto目录下
	 * @param filepath 要上传的文件的地址
	 * @return
	 */
	public String simpleUpload(String filepath){
		FileSystem fileSystem = FileSystem.getInstances();
		DirEntry myphotoDirEntry = fileSystem.getMyPhotoDirEntry();
		if(myphotoDirEntry == null){
			// Creates the folder, then looks it up again. The upload depends on that second lookup
			// succeeding.
			fileSystem.createMyPhotoFolderDirEntry();
			myphotoDirEntry = fileSystem.getMyPhotoDirEntry();
		}
		String parent = myphotoDirEntry.getFileid();
		// Takes the text after the last "/". For example, "/sdcard/a/b.jpg" gives "b.jpg". With no
		// "/", lastIndexOf returns -1 and the whole path is used.
		String vpath = filepath.substring(filepath.lastIndexOf("/")+1, filepath.length());
		parent = StringUtil.getRealFileId(parent);
		return WebClientAPI.simpleUpload(parent, vpath, filepath, user.getServiceStubs().get("webclient"));
	}

}
