/*
 * A reusable Runnable that carries out one request picked by taskType. It uses the singleton
 * FileSystem, GroupFile, FileShare or Account, or the DirEntry DAO, with fileId and, for some
 * types, entries from paramMap. After the switch it clears taskBusy and puts itself back into
 * RequestTaskPool, where the setters refill it for the next request. A type with no matching case
 * does nothing but is still returned. If a case throws, neither the busy reset nor the return to
 * the pool happens.
 */
package com.velberia.filesystem.thread;

import android.content.Context;

import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.core.Account;
import com.velberia.filesystem.core.CacheDataManager;
import com.velberia.filesystem.core.FileShare;
import com.velberia.filesystem.core.FileSystem;
import com.velberia.filesystem.core.GroupFile;
import com.velberia.filesystem.dao.DirEntryDAO;
import com.velberia.filesystem.dao.impl.DirEntryDAOImpl;
import com.velberia.filesystem.util.StringUtil;

import java.util.HashMap;
import java.util.List;

public class RequestTask implements Runnable{
	
	private final static String TAG = "RequestTask";
	
	/**
	 * 从数据库中加载数据
	 */
	public static final int LOAD_FROM_DATABASE = 1 ;
	/**
	 * 将数据保存到数据库中
	 */
	public static final int SAVE_TO_DATABASE = 2 ;
	/**
	 * 获取我的文档目录
	 */
	public static final int GET_MY_DOCUMENT_DIR_ENTRY = 3 ;
	/**
	 * 获取我的团体文档目录
	 */
	public static final int GET_GROUP_FILE_DIR_ENTRY = 4 ;
	/**
	 * 获取文件共享
	 */
	public static final int GET_SHARE_FILE_DIR_ENTRY = 5 ;
	/**
	 * 清除我的文档回收站
	 */
	public static final int MY_DOCUMENT_RECYCLE_CLEAN = 6 ;
	/**
	 * 清除团体文档回收站
	 */
	public static final int GROUP_FILE_RECYCLE_CLEAN = 7 ;
	/**
	 * 删除我的文档
	 */
	public static final int MY_DOCUMENT_DELETE = 8 ;
	/**
	 * 删除团体文档
	 */
	public static final int GROUP_FILE_DELETE = 9 ;
	
	/**
	 * 添加文件夹到我的文档
	 */
	public static final int MY_DOCUMENT_NEW_FOLDER = 10 ;
	/**
	 * 添加文件夹到团体文档
	 */
	public static final int GROUP_FILE_NEW_FOLDER = 11;
	
	/**
	 * 恢复我的文档回收站中的文件
	 */
	public static final int MY_DOCUMENT_RECYCLE_RECOVER = 12;
	
	/**
	 * 恢复团体文档回收站中的文件
	 */
	public static final int GROUP_FILE_RECYCLE_RECOVER = 13;
	
	/**
	 * 获取企业成员
	 */
	public static final int BUILD_ENT_UNIT = 14;
	
	/**
	 * 清除所有缓存数据
	 */
	public static final int CLEAN_DATA = 15;
	
	/**
	 * 获取文件分享人的信息
	 */
	public static final int GET_SHARE_TO_USERS_BY_FILE_ID = 16;
	
	/**
	 * 获取文件是否拥有分享的权限
	 */
	public static final int IS_SHAREABLE = 17;
	
	/**
	 * 文件分享
	 */
	public static final int FILE_SHARE = 18;
	
	/**
	 * 取消分享
	 */
	public static final int FILE_UN_SHARE = 19;
	
	private int taskType;
	private String fileId;
	private HashMap<String,Object> paramMap;
	private Context context;
	private boolean taskBusy = false;
	
	
	
	
	/**
	 * paramMap may be null for the types that never read it.
	 */
	public RequestTask(String fileId,Context context,int type, HashMap<String, Object> paramMap) {
		super();
		this.taskType = type;
		this.fileId = fileId;
		this.paramMap = paramMap;
		this.context = context;
	}

	@Override
	public void run() {
		setTaskBusy(true);
		switch(taskType){
		// Both loads read from the database through the context, so the context must be valid when
		// the task runs.
		case RequestTask.LOAD_FROM_DATABASE:{
			DirEntryDAO dirEntryDAO = new DirEntryDAOImpl(context);
			dirEntryDAO.loadAll();
			dirEntryDAO.loadAllShareOut();
			break;
		}
		case RequestTask.SAVE_TO_DATABASE:
			// 存的是缓存的副本，其他请求线程仍可能在改动缓存
			new DirEntryDAOImpl(context).batchInsert(new HashMap<String, DirEntry>(CacheDataManager.getInstances().getDirEntryMap()));
			break;
		case RequestTask.BUILD_ENT_UNIT:
			Account.getInstances().buildEnterpriseUnit();
			break;
		case RequestTask.CLEAN_DATA:
			Account.getInstances().cleanData(context);
			break;
		case RequestTask.GET_GROUP_FILE_DIR_ENTRY: {
			// Only the id types "g_" and "c_" act: the first lists a group folder and the second
			// lists a group recycle bin. Any other type falls through doing nothing, and the same
			// pattern with "f_" and "r_" applies to my documents below.
			String idType = StringUtil.getFileIdType(fileId);
			GroupFile groupFile = GroupFile.getInstances();
			if ("g_".equals(idType)) {
				groupFile.dir(fileId);
			} else if ("c_".equals(idType)) {
				groupFile.getRecycle(fileId);
			}
			break;
		}
		case RequestTask.GET_MY_DOCUMENT_DIR_ENTRY:{
			String idType = StringUtil.getFileIdType(fileId);
			FileSystem fileSystem = FileSystem.getInstances();
			if("f_".equals(idType)){
				fileSystem.dir(fileId);
			}else if("r_".equals(idType)){
				fileSystem.getRecycle(fileId);
			}
			break;
		}
		case RequestTask.GET_SHARE_FILE_DIR_ENTRY:{//获取文件分享
			FileShare fileShare = FileShare.getInstances();
			// "i_0" and "o_0" are fixed ids that fetch all incoming and all outgoing share
			// relations; any other id lists that shared folder.
			if("i_0".equals(fileId)){
				fileShare.getAllShareInRelation();
			}else if("o_0".equals(fileId)){
				fileShare.getAllShareOutRelation();
			}else{
				fileShare.dirShareFolder(fileId);
			}
			break;
		}
		case RequestTask.MY_DOCUMENT_RECYCLE_CLEAN:{
			FileSystem fileSystem = FileSystem.getInstances();
			// The UI's refresh, queued after this task, runs first: the bin's flag is cleared so the UI
			// keeps waiting, and the bin is listed again after the change (as FILE_SHARE does).
			CacheDataManager.getInstances().getDirEntry("r_0").setFlag(false);
			fileSystem.clean(fileId);
			// The bin is always relisted as "r_0", whatever fileId was cleaned.
			fileSystem.getRecycle("r_0");
			break;
		}
		case RequestTask.GROUP_FILE_RECYCLE_CLEAN:{
			GroupFile groupFile = GroupFile.getInstances();
			// Unlike the my-document clean, this case neither clears a flag nor relists anything.
			groupFile.clean(fileId);
			break;
		}
		case RequestTask.MY_DOCUMENT_DELETE:{
			// These types need paramMap with "footprint", plus "parent" for delete and recover,
			// "name" for new folders and "userList" for sharing; a null paramMap throws here.
			String fp = (String)paramMap.get("footprint");
			String parent = (String)paramMap.get("parent");
			FileSystem fileSystem = FileSystem.getInstances();
			// Same as the clean above, for the folder of the deleted item.
			CacheDataManager.getInstances().getDirEntry(parent).setFlag(false);
			fileSystem.delete(fileId, fp);
			// The parent entry must be in the cache, or the setFlag call above throws before the
			// delete.
			fileSystem.dir(parent);
			break;
		}
		case RequestTask.GROUP_FILE_DELETE:{
			String fp = (String)paramMap.get("footprint");
			GroupFile groupFile = GroupFile.getInstances();
			// As with the group clean, no flag is cleared and nothing is relisted after this
			// delete.
			groupFile.delete(fileId, fp);
			break;
		}
		case RequestTask.MY_DOCUMENT_NEW_FOLDER:{
			String fp = (String)paramMap.get("footprint");
			String folderName = (String)paramMap.get("name");
			FileSystem fileSystem = FileSystem.getInstances();
			fileSystem.newFolder(fileId, folderName, fp);
			break;
		}
		case RequestTask.GROUP_FILE_NEW_FOLDER:{
			String fp = (String)paramMap.get("footprint");
			String folderName = (String)paramMap.get("name");
			GroupFile groupFile = GroupFile.getInstances();
			groupFile.newFolder(fileId, folderName, fp);
			break;
		}
		case RequestTask.MY_DOCUMENT_RECYCLE_RECOVER:{
			String fp = (String)paramMap.get("footprint");
			String parent = (String)paramMap.get("parent");
			FileSystem fileSystem = FileSystem.getInstances();
			CacheDataManager.getInstances().getDirEntry(parent).setFlag(false);
			fileSystem.recover(fileId,fp);
			// The recycle listing reloaded is the parent taken from paramMap, not a fixed root.
			fileSystem.getRecycle(parent);
			break;
		}
		case RequestTask.GROUP_FILE_RECYCLE_RECOVER:{
			String fp = (String)paramMap.get("footprint");
			String parent = (String)paramMap.get("parent");
			GroupFile groupFile = GroupFile.getInstances();
			CacheDataManager.getInstances().getDirEntry(parent).setFlag(false);
			groupFile.recover(fileId, fp);
			groupFile.getRecycle(parent);
			break;
		}
		case RequestTask.IS_SHAREABLE:{
			FileShare fileShare = FileShare.getInstances();
			fileShare.isSharable(fileId);
			break;
		}
		case RequestTask.GET_SHARE_TO_USERS_BY_FILE_ID:{
			FileShare fileShare = FileShare.getInstances();
			fileShare.getShareToUsersByFileId(fileId);
			break;
		}
		case RequestTask.FILE_SHARE:{
			// The cast is unchecked, so a value of another type under "userList" fails here with a
			// ClassCastException.
			List<Object> toUserList = (List<Object>)paramMap.get("userList");
			FileShare fileShare = FileShare.getInstances();
			fileShare.shareFile(toUserList,fileId);
			// The outgoing share list is reloaded so that it shows the new share.
			fileShare.getAllShareOutRelation();
			break;
		}
		case RequestTask.FILE_UN_SHARE:{	
			System.out.println("执行这里:"+taskType);
			FileShare fileShare = FileShare.getInstances();
			// 空串表示取消该文件的全部共享
			fileShare.unShareFile("",fileId);
			fileShare.getAllShareOutRelation();
			
			break;
		}
		}
		// The task is marked idle before it goes back to the pool, so a reused task starts out not
		// busy.
		setTaskBusy(false);
		RequestTaskPool.getInstances().putRequestTask(this);
	}
	
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public HashMap<String, Object> getParamMap() {
		return paramMap;
	}
	public void setParamMap(HashMap<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public boolean isTaskBusy() {
		return taskBusy;
	}

	public void setTaskBusy(boolean taskBusy) {
		this.taskBusy = taskBusy;
	}
	
}
