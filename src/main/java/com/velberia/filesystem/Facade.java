/*
 * Facade is a lazily created singleton that fronts the account, the directory cache and the
 * request queues. A successful login or autoLogin runs initUserEnv, which sets the file, share and
 * group modules and the request pool, restarts the request thread and queues the startup requests.
 * Until then those fields are null, so the request methods, requestDownload, requestUpload and
 * stop need a prior successful login. Request methods choose a RequestTask kind from the prefix
 * StringUtil.getFileIdType returns, sometimes mark the cache first, and queue a UI request.
 * Getters read only the caches.
 */
package com.velberia.filesystem;

import android.content.Context;

import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.DownloadInfomation;
import com.velberia.filesystem.bean.EnterpriseUnit;
import com.velberia.filesystem.bean.UploadInfomation;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.core.Account;
import com.velberia.filesystem.core.CacheDataManager;
import com.velberia.filesystem.core.DownloadCacheDataManager;
import com.velberia.filesystem.core.FileShare;
import com.velberia.filesystem.core.FileSystem;
import com.velberia.filesystem.core.GroupFile;
import com.velberia.filesystem.core.UploadCacheDataManager;
import com.velberia.filesystem.thread.DownloadTaskManager;
import com.velberia.filesystem.thread.DownloadTaskManagerThread;
import com.velberia.filesystem.thread.RequestTask;
import com.velberia.filesystem.thread.RequestTaskManager;
import com.velberia.filesystem.thread.RequestTaskManagerThread;
import com.velberia.filesystem.thread.RequestTaskPool;
import com.velberia.filesystem.thread.UploadTaskManager;
import com.velberia.filesystem.thread.UploadTaskManagerThread;
import com.velberia.filesystem.util.FileUtil;
import com.velberia.filesystem.util.NetWorkCheck;
import com.velberia.filesystem.util.SharedPreferencesUtil;
import com.velberia.filesystem.util.StringUtil;

import java.util.HashMap;
import java.util.List;

public class Facade {
	
	private final static String TAG = "Facade";
	
	/**
	 * The one instance, created on the first getInstances call and never replaced.
	 */
	private static Facade facade;
	
	private Account account;
	
	private NetWorkCheck netWorkCheck;
	
	private FileSystem fileSystem;
	
	private GroupFile groupFile;
	
	private CacheDataManager cacheDataManager;
	
	private RequestTaskManager requestTaskManager;
	
	private RequestTaskManagerThread requestTaskManagerThread;
	
	private RequestTaskPool requestTaskPool;
	
	private DownloadTaskManagerThread downloadTaskManagerThread;
	
	private UploadTaskManagerThread uploadTaskManagerThread;
    
	private FileShare fileShare;
	
	/**
	 * Cleared by the first requestDownload and never set back, so the download thread and its
	 * managers start at most once per Facade, across logouts too.
	 */
	private boolean firstDownload = true;
	
	/**
	 * Same rule as firstDownload, for the upload thread.
	 */
	private boolean firstUpload = true;
	
	/**
	 * Gets only the singletons needed before login; fileSystem, fileShare, groupFile and
	 * requestTaskPool stay null until ini runs.
	 */
	private Facade(){
		this.account = Account.getInstances();
		this.netWorkCheck = NetWorkCheck.getInstances();
		this.cacheDataManager = CacheDataManager.getInstances();
		this.requestTaskManager = RequestTaskManager.getInstances();
	}
	
	/**
	 * Each call stops the RequestTaskManagerThread of the call before (a login after a logout or
	 * an account switch) and starts another, so one thread takes the requests.
	 */
	private void ini(){
		this.fileSystem = FileSystem.getInstances();
		this.fileShare = FileShare.getInstances();
		this.groupFile = GroupFile.getInstances();
		if (this.requestTaskManagerThread != null) {
			this.requestTaskManagerThread.setStop(true);
		}
		this.requestTaskManagerThread = new RequestTaskManagerThread();
		// Runs on a plain new Thread, so the request loop lives apart from the caller and is ended
		// only through setStop.
		new Thread(this.requestTaskManagerThread).start();
		this.requestTaskPool = RequestTaskPool.getInstances();
	}
	
	/**
	 * The startup requests go through the system queue, not the UI queue. The second is the same
	 * kind requestDirEntry queues for "f_" ids, issued here for "f_0".
	 */
	private void initUserEnv(Context context){
		ini();
		// LOAD_FROM_DATABASE is queued first; it is paired with the SAVE_TO_DATABASE task that
		// stop runs.
		requestTaskManager.addSystemRequest(requestTaskPool.getRequestTask(null, context, RequestTask.LOAD_FROM_DATABASE, null));
		requestTaskManager.addSystemRequest(requestTaskPool.getRequestTask("f_0", context, RequestTask.GET_MY_DOCUMENT_DIR_ENTRY, null));
		requestTaskManager.addSystemRequest(requestTaskPool.getRequestTask(null, context, RequestTask.BUILD_ENT_UNIT, null));// 企业部门树，共享界面要用
	}
	
	/**
	 * Synchronized so two threads making the first call can't each create an instance.
	 */
	public synchronized static Facade getInstances(){
		if(facade == null){
			facade = new Facade();
		}
		return facade;
	}
	
	public User getUser(){
		return this.account.getUser();
	}
	
	public EnterpriseUnit getRootEnterpriseUnit(){
		// Reads only the cache; the unit with id "0" is taken as the root of the unit tree.
		return this.cacheDataManager.getEnterpriseUnitById("0");
	}
	
	/**
	 * Cache only; requestShareToUsersByFileId queues the request that asks for this list.
	 */
	public List<Object> getShareToUsersByFileId(String fileId){
		return this.cacheDataManager.getShareToUsers(fileId);
	}
	
	public void requestShareToUsersByFileId(String fileId, Context context){
		requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.GET_SHARE_TO_USERS_BY_FILE_ID, null));
	}
	
	/**
	 * The cached entry is marked with OPERATION_UN_SHARE before the task is queued, so the mark is
	 * already in place when the request thread picks the task up.
	 */
	public void requestUnShare(List<Object> userList, String fileId, Context context){
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("userList", userList);
		fileShare.updateCacheShareDirEntry(fileId, FileShare.OPERATION_UN_SHARE);
		requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.FILE_UN_SHARE, paramMap));
	}
	
	public void requestShare(List<Object> userList, String fileId, Context context){
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("userList", userList);
		// Marked with OPERATION_SHARE where unshare uses OPERATION_UN_SHARE, before queuing, for the
		// same reason as unshare.
		fileShare.updateCacheShareDirEntry(fileId, FileShare.OPERATION_SHARE);
		requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.FILE_SHARE, paramMap));
	}
	
	public int getIsConnect(Context context){
		return this.netWorkCheck.isConnect(context);
	}
	
	/**
	 * context is unused; the entry comes only from the cache.
	 */
	public DirEntry getDirEntry(String fileId, Context context){
		return this.cacheDataManager.getDirEntry(fileId);
	}
	
	/**
	 * "r_" ids go to fileSystem and "c_" ids to groupFile; any other prefix queues nothing. For
	 * every prefix the entry must already be cached, because its parent is read before the prefix
	 * is checked.
	 */
	public void requestRecover(String fileId, String footprint, Context context){
		String type = StringUtil.getFileIdType(fileId);
		HashMap<String, Object> paramMap = new HashMap<String, Object> ();
		// A null footprint is sent as an empty string.
		paramMap.put("footprint", footprint == null ? "" : footprint);
		// 所在目录（回收站），还原后据此刷新
		paramMap.put("parent", getDirEntry(fileId, context).getParent());
		if("r_".equals(type)){
			this.fileSystem.updateRecycleCacheDirEntry(fileId, FileSystem.RECYCLE_RECOVER);
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.MY_DOCUMENT_RECYCLE_RECOVER, paramMap));
		}
		
		if("c_".equals(type)){
			this.groupFile.updateRecycleCacheDirEntry(fileId, GroupFile.RECYCLE_RECOVER);
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.GROUP_FILE_RECYCLE_RECOVER, paramMap));
		}
	}
	
	/**
	 * Cache only; requestIsShareable queues the request for this flag.
	 */
	public boolean getIsShareable(String fileId){
		return this.cacheDataManager.getIsShareable(fileId);
	}
	
	public void requestIsShareable(String fileId, Context context){
		requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.IS_SHAREABLE, null));
	}
	
	/**
	 * footprint is accepted but never sent. Clean marks the recycle entry with RECYCLE_CLEAN, where
	 * recover uses RECYCLE_RECOVER.
	 */
	public void requestClean(String fileId, String footprint, Context context){
		String type = StringUtil.getFileIdType(fileId);
		if("r_".equals(type)){
			this.fileSystem.updateRecycleCacheDirEntry(fileId, FileSystem.RECYCLE_CLEAN);
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.MY_DOCUMENT_RECYCLE_CLEAN, null));
		}
		
		if("c_".equals(type)){
			this.groupFile.updateRecycleCacheDirEntry(fileId, GroupFile.RECYCLE_CLEAN);
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.GROUP_FILE_RECYCLE_CLEAN, null));
		}
	}
	
	/**
	 * Only "f_" and "g_" ids are handled, with the cache entry updated before the task is queued;
	 * the same cache precondition as requestRecover applies.
	 */
	public void requestDelete(String fileId, String footprint, Context context){
		String type = StringUtil.getFileIdType(fileId);
		HashMap<String, Object> paramMap = new HashMap<String, Object> ();
		paramMap.put("footprint", footprint == null ? "" : footprint);
		// 所在目录，删除后据此刷新
		paramMap.put("parent", getDirEntry(fileId, context).getParent());
		if("f_".equals(type)){
			this.fileSystem.updateCacheDirEntry(fileId);
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.MY_DOCUMENT_DELETE, paramMap));
		}
		
		if("g_".equals(type)){
			this.groupFile.updateCacheDirEntry(fileId);
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.GROUP_FILE_DELETE, paramMap));
		}
	}
	
	/**
	 * Recycle ids share the listing task of their document kind: "r_5" queues
	 * GET_MY_DOCUMENT_DIR_ENTRY and "c_12" queues GET_GROUP_FILE_DIR_ENTRY, while "i_" and "o_"
	 * share one share-listing task. Other prefixes queue nothing.
	 */
	public void requestDirEntry(String fileId, Context context){
		String type = StringUtil.getFileIdType(fileId);
		if("f_".equals(type) || "r_".equals(type)){
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.GET_MY_DOCUMENT_DIR_ENTRY, null));
		}
		
		if("g_".equals(type) || "c_".equals(type)){
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.GET_GROUP_FILE_DIR_ENTRY, null));
		}
		
		
		if("i_".equals(type) || "o_".equals(type)){
			requestTaskManager.addUIRequest(requestTaskPool.getRequestTask(fileId, context, RequestTask.GET_SHARE_FILE_DIR_ENTRY, null));
		}
	}
	
	/**
	 * 请求新建文件夹
	 * @param parentFileId
	 * @param name
	 * @param footprint
	 * @param context
	 */
	public void requestNewFolder(String parentFileId, String name, String footprint, Context context){
		// The prefix is taken from the parent id, so a recycle parent ("r_", "c_") gets the same
		// new-folder task as "f_" or "g_"; other prefixes queue nothing.
		String type = StringUtil.getFileIdType(parentFileId);
		HashMap<String, Object> paramMap = new HashMap<String, Object> ();
		paramMap.put("footprint", footprint == null ? "" : footprint);
		paramMap.put("name", name);
		if("f_".equals(type) || "r_".equals(type)){
			this.requestTaskManager.addUIRequest(this.requestTaskPool.getRequestTask(parentFileId, context, RequestTask.MY_DOCUMENT_NEW_FOLDER, paramMap));
		}
		
		if("g_".equals(type) || "c_".equals(type)){
			this.requestTaskManager.addUIRequest(this.requestTaskPool.getRequestTask(parentFileId, context, RequestTask.GROUP_FILE_NEW_FOLDER, paramMap));
		}
	}
	
	/**
	 * The first call creates the download cache and task managers and starts the download thread
	 * before handing the id to fileSystem, which queues the download.
	 */
	public void requestDownload(String fileId){
		if(this.firstDownload){
			DownloadCacheDataManager.getInstances();
			DownloadTaskManager.getInstances();
			this.downloadTaskManagerThread = new DownloadTaskManagerThread();
			new Thread(this.downloadTaskManagerThread).start();
			this.firstDownload = false;
		}
		this.fileSystem.requestDownload(fileId);
	}
	
	/**
	 * Mirrors requestDownload for uploads, using firstUpload.
	 */
	public void requestUpload(String filePath){
		if(this.firstUpload){
			UploadCacheDataManager.getInstances();
			UploadTaskManager.getInstances();
			this.uploadTaskManagerThread = new UploadTaskManagerThread();
			new Thread(this.uploadTaskManagerThread).start();
			this.firstUpload = false;
		}
		this.fileSystem.requestUpload(filePath);
	}
	
	/**
	 * Calling getInstances here may create the download cache manager even if no download was ever
	 * requested.
	 */
	public DownloadInfomation getDownloadInformation(String fileId){
		DownloadCacheDataManager downloadCacheDataManager = DownloadCacheDataManager.getInstances();
		return downloadCacheDataManager.getDownloadInformation(fileId);		
	}
	
	public List<DownloadInfomation> getDownloadInformationList(){
		DownloadCacheDataManager downloadCacheDataManager = DownloadCacheDataManager.getInstances();
		return downloadCacheDataManager.getDownloadInformationList();		
	}
	
	public List<UploadInfomation> getUploadInformationList(){
		UploadCacheDataManager uploadCacheDataManager = UploadCacheDataManager.getInstances();
		return uploadCacheDataManager.getUploadInformationList();	
	}
	
	public void saveInfoForAutoLogin(Context ctx){
		this.account.saveInfoForAutoLogin(ctx);
	}
	
	public boolean isAutoLogin(Context context){
		return account.isAutoLogin(context);
	}
	
	/**
	 * Only Constants.SUCCESS sets up the user environment; any other code is returned unchanged
	 * and leaves the old state in place.
	 */
	public int login(Context context, String username, String password){
		int result = account.login(context, username, password);
		if(result == Constants.SUCCESS){
			initUserEnv(context);
		}
		return result;
	}
	
	public int autoLogin(Context context){
		int result = account.autoLogin(context);
		if(result == Constants.SUCCESS){
			initUserEnv(context);
		}
		return result;
	}
	
    /**
     * The request thread is told to stop, so the save task is run directly on the calling thread
     * rather than queued. Saving comes before the cache is cleared, or there would be nothing to
     * save. The call needs a prior successful login.
     */
    public void stop(Context context){
    	requestTaskManagerThread.setStop(true);
    	// 退出前把已取得的目录存入数据库，下次登录时加载
    	requestTaskPool.getRequestTask(null, context, RequestTask.SAVE_TO_DATABASE, null).run();
    	saveData(context);
    	CacheDataManager.getInstances().clear();
    }
    
    /**
     * The stored "token" preference is blanked before the server logout; the caches are kept.
     */
    public void logout(Context ctx){
    	SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(ctx);
    	sharedPreferencesUtil.putString("token", "");
    	this.account.logout(this.account.getUser().getToken());
    }
    
    /**
     * cleanData already wipes the caches, the preferences and the downloaded files, and logs the
     * current token out.
     */
    public void switchAccount(Context context){
    	cleanData(context);
    	this.account.logout(this.account.getUser().getToken());
    }
    
    /**
     * Clearing the preferences also drops what saveInfoForAutoLogin stored, and the whole download
     * directory is deleted.
     */
    public void cleanData(Context context){
    	CacheDataManager.getInstances().clear();
    	DownloadCacheDataManager.getInstances().clear();
    	
    	SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context);
    	sharedPreferencesUtil.clean();
    	
    	FileUtil.delete(DownloadTaskManager.getInstances().getDownloadDirectory());
    	this.account.logout(this.account.getUser().getToken());
    }
    
    /**
     * Only the leave time is recorded.
     */
    public void saveData(Context context){
    	this.account.setLeaveTime(context);
    }
	
    /**
     * This getter and the ones below forward to Account with the given Context and add no logic.
     */
    public String getLockPassword(Context context){
    	return account.getLockPassword(context);
    }
	
    public void setLockPassword(String lockPassword, Context context){
    	account.setLockPassword(lockPassword, context);
    }
	
    public int getParentLayoutId(Context context){
    	return account.getParentLayoutId(context);
    }
	
    public void setParentLayoutId(int parentLayoutId, Context context){
    	account.setParentLayoutId(parentLayoutId, context);
    }
	
    public int getParentLayout(Context context){
    	return account.getParentLayout(context);
    }
	
    public void setParentLayout(int parentLayout, Context context){
    	account.setParentLayout(parentLayout, context);
    }
	
    public String getCurrentActivityName(Context context){
    	return account.getCurrentActivityName(context);
    }
	
    public void setCurrentActivityName(String currentActivityName, Context context){
    	account.setCurrentActivityName(currentActivityName, context);
    }
	
    public void setIsLock(boolean isLock, Context context){
    	account.setIsLock(isLock, context);
    }
	
    public boolean getIsLock(Context context){
    	return account.getIsLock(context);
    }
	
    public long getTimeOut(Context context){
    	return account.getTimeOut(context);
    }
	
    public void setTimeOut(long timeOut, Context context){
    	account.setTimeOut(timeOut, context);
    }
    
    public long getLeaveTime(Context context){
    	return account.getLeaveTime(context);
    }
    
    public void setErrorCount(int errorCount, Context context){
    	account.setErrorCount(errorCount, context);
    }
    
    public int getErrorCount(Context context){
    	return account.getErrorCount(context);
    }
	
}
