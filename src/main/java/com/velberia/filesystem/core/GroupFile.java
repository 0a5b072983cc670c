/*
 * Mirrors server group folders and their recycle bins into the shared CacheDataManager. Server
 * calls go through GroupFileAPI using the user's "groupfile" stub. Listing calls (dir, getRecycle)
 * pass the parsed child map to updateDirEntry, which merges it into the cached parent and its
 * child vectors. The update*CacheDirEntry methods detach single entries locally. getInstances must
 * run first: the constructor fills the static cache reference that ini and every other method use.
 */
package com.velberia.filesystem.core;

import com.velberia.filesystem.api.GroupFileAPI;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.util.DirEntryUtil;
import com.velberia.filesystem.util.JsonUtil;
import com.velberia.filesystem.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton over the group-document tree held in the shared CacheDataManager. Every server call
 * retries itself once on a result code other than 0 or 1.
 */
public class GroupFile extends BaseCore{
	
	private static final String TAG = "GroupFile";
	
	/**
	 * Lazily created in getInstances. Because getInstances is synchronized, only one instance is
	 * built.
	 */
	private static GroupFile groupFile = null;
	
	/**
	 * Static, but assigned only in the constructor. ini and getInstances read it only after the
	 * instance exists.
	 */
	private static CacheDataManager cacheDataManager = null;
	
	/**
	 * The account user at construction time. Each call reads its "groupfile" service stub from it.
	 */
	private User user = null;
	
	/**
	 * Page size for getRecycle, which always requests page 1. A bin with more entries than this
	 * gets only its first page merged.
	 */
	private static final int RECYCLE_SIZE = 100;
	/**
	 * Selects the branch in updateRecycleCacheDirEntry. Any other value makes that method do
	 * nothing.
	 */
	public static final  int RECYCLE_CLEAN = 1;
	
	public static final int RECYCLE_RECOVER = 2;
	
	private GroupFile(){
		cacheDataManager = CacheDataManager.getInstances();
		user = Account.getInstances().getUser();
	}
	
	/**
	 * Construction comes before the cache lookup, because cacheDataManager is null until the
	 * constructor runs. The root is reseeded only when both "g_0" and "c_0" are absent from the
	 * cache.
	 */
	public static synchronized GroupFile getInstances(){
		if(groupFile == null){
			groupFile = new GroupFile();
		}
		DirEntry entry = cacheDataManager.getDirEntry("g_0");
		DirEntry recycleEntry = cacheDataManager.getDirEntry("c_0");
		if(entry == null && recycleEntry == null){
			ini();
		}
		return groupFile;
	}
	
	/**
	 * Puts a root folder entry for each id in the array, here just "g_0" under parent "e_0". Any
	 * cached entry with the same id may be replaced, subject to putDirEntry's behavior.
	 */
	public static void ini(){
		String[] rootFileIds = {"g_0"};
		DirEntry rootDirEntry = null;
		String  rootFileId = null;
		for(int i = 0;i < rootFileIds.length; i++){
			rootFileId = rootFileIds[i]; 
			rootDirEntry = new DirEntry();
			rootDirEntry.setFileid(rootFileId);
			rootDirEntry.setFtype("folder");
			if("g_0".equals(rootFileId)){
				rootDirEntry.setParent("e_0");
				rootDirEntry.setFname("群组文档");
			}
			cacheDataManager.putDirEntry(rootDirEntry);
		}
	}
	
	/**
	 * 创建文件夹
	 * @param parentFileId
	 * @param name
	 * @param footprint
	 */
	public void newFolder(String parentFileId, String name, String footprint){
		// Codes 1 and 0 both end the call. Any other code repeats the same request once, with the
		// same arguments.
		String realFileId = StringUtil.getRealFileId(parentFileId);
		String result =  GroupFileAPI.newFolder(realFileId, name, footprint, user.getServiceStubs().get("groupfile"));
		int code = getResultCode(result);
		if (code == Constants.SUCCESS || code == Constants.OTHER_ERROR) {
			
		} else {
			retryOnce();
			newFolder(parentFileId, name, footprint);
		}
	}
	
	/**
	 * 恢复文件
	 * @param fileId
	 * @param footprint
	 */
	public void recover(String fileId, String footprint){
		// The same outcome rule as newFolder applies here. The retry passes the original fileId,
		// so getRealFileId converts it again on each attempt.
		String realFileId = StringUtil.getRealFileId(fileId);
		String result = GroupFileAPI.recover(realFileId, footprint, user.getServiceStubs().get("groupfile"));
		int code = getResultCode(result);
		if (code == Constants.SUCCESS || code == Constants.OTHER_ERROR) {
			
		} else {
			retryOnce();
			recover(fileId, footprint);
		}
	}
	
	/**
	 * 删除文件（彻底删除）
	 * @param fileId
	 */
	public void clean(String fileId){
		// Permanent removal on the server only. Local cache cleanup is done separately by
		// updateRecycleCacheDirEntry with RECYCLE_CLEAN.
		String realFileId = StringUtil.getRealFileId(fileId);
		String result = GroupFileAPI.clean(realFileId, user.getServiceStubs().get("groupfile"));
		int code = getResultCode(result);
		if (code == Constants.SUCCESS || code == Constants.OTHER_ERROR) {
			
		} else {
			retryOnce();
			clean(fileId);
		}
	}
	/**
	 * 获取回收站
	 * @param fileId
	 */
	public void getRecycle(String fileId){
		// Nothing happens when fileId is not cached. The request uses the entry's group id, not
		// fileId.
		DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);
		DirEntry dirEntry_temp = null;
		
		if(dirEntry != null){
			String result = GroupFileAPI.getRecycle(dirEntry.getGroupId(), 1, RECYCLE_SIZE, user.getServiceStubs().get("groupfile"));
		    int code = getResultCode(result);
			if(code == Constants.SUCCESS){//执行成功，并且有内容
				String[] tempStr  = JsonUtil.jsonToStringArray(result);
				// The fourth array element holds the list. Its children are keyed with the "c_"
				// prefix, which keeps them apart from the "g_" ids of normal listings.
				HashMap<String, DirEntry> dirEntryMap = JsonUtil.jsonToGroupDirEntryMap(tempStr[3], "c_");//将数据存入缓存
				dirEntry_temp = updateDirEntry(dirEntry, dirEntryMap);
				dirEntry_temp.setStatus(DirEntry.STATUS_OK);
			}else if(code == Constants.OTHER_ERROR){//执行成功，但是没有内容,需要清除回收站下的文件和文件夹dirEntry
				if(dirEntry.isComplete() == false){//表明原来回收站有文件和文件夹dirEntry，但是已经被清空
					updateDirEntry(dirEntry, new HashMap<String, DirEntry>());//清除回收站下的文件和文件夹dirEntry
				}
				dirEntry_temp = dirEntry;
				dirEntry_temp.setStatus(DirEntry.STATUS_FAIL);
			}else{
				retryOnce();
				// The recursive call already merges and sets status on success. Afterwards this
				// frame only sets the flag on the same entry.
				this.getRecycle(fileId);
				dirEntry_temp = dirEntry;
			}
			// Set on every branch, so callers can tell the listing attempt finished even when it
			// produced STATUS_FAIL.
			dirEntry_temp.setFlag(true);
		}
	}
	
	/**
	 * 删除文件(先放进回收站)
	 * @param fileId
	 * @param footprint
	 */
	public void delete(String fileId, String footprint){
		String realFileId = StringUtil.getRealFileId(fileId);
		// Moves to the recycle bin on the server. The cache is not touched here;
		// updateCacheDirEntry does that.
		String result = GroupFileAPI.delete(realFileId, footprint, user.getServiceStubs().get("groupfile"));
		int code = getResultCode(result);
		if(code == Constants.SUCCESS || code == Constants.OTHER_ERROR){
		
		}else{
			retryOnce();
			delete(fileId, footprint);
		}
	}
	
	/**
	 * 获取版本号
	 * @return
	 */
	public long getOpver(){
		long version = 0;
		String result = GroupFileAPI.getOpver(user.getServiceStubs().get("groupfile"));
		int code = getResultCode(result);
		if(code == Constants.SUCCESS){//执行成功
			String[] tempStr = JsonUtil.jsonToStringArray(result);
			// The second array element is parsed as a long. A non-numeric value makes Long.valueOf
			// throw NumberFormatException.
			version = Long.valueOf(tempStr[1]);
		}else if(code == Constants.OTHER_ERROR){
			// -1 separates "no version" from the initial 0.
			version = -1;
		}else{
			retryOnce();
			version = getOpver();
		}
		return version;
		
	}
	
	/**
	 * 获取有关单一对象的信息
	 * @param fileId
	 * @return
	 */
	public DirEntry getFileInfo(String fileId){
		String realFileId = StringUtil.getRealFileId(fileId);
		DirEntry dirEntry = null;
		String result = GroupFileAPI.getFileInfo(realFileId, user.getServiceStubs().get("groupfile"));
		int code = getResultCode(result);
		if(code == Constants.SUCCESS){//执行成功
			// The entry is built with the "g_" prefix and is not put into the cache.
			dirEntry = JsonUtil.jsonToDirEntry(result, "g_");
		}else if(code == Constants.OTHER_ERROR){
			// Callers must handle null for this code.
			dirEntry = null;
		}else{
			retryOnce();
			dirEntry = getFileInfo(fileId);
		}
		return dirEntry;
	}
	
	/**
	 * 获取文件列表
	 * @param fileId
	 */
	public void dir(String fileId){
		// The lookup uses the prefixed id. The id is converted only afterwards, for the request.
		DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);;
		DirEntry dirEntry_temp = null;
		
		fileId = StringUtil.getRealFileId(fileId);
		
		// Listing is skipped only for ftype "file". Other types, including "delfile", are
		// requested.
		if(!"file".equals(dirEntry.getFtype())){
			String result = GroupFileAPI.dir(fileId,user.getServiceStubs().get("groupfile"));
			int code = getResultCode(result);

			if (code == Constants.SUCCESS) {// 执行成功，并且有内容
				String[] tempStr = JsonUtil.jsonToStringArray(result);
				//将数据存入缓存
				HashMap<String, DirEntry> dirEntryMap = JsonUtil.jsonToGroupDirEntryMap(tempStr[1], "g_");
				dirEntry_temp = updateDirEntry(dirEntry, dirEntryMap);
				dirEntry_temp.setStatus(DirEntry.STATUS_OK); 

			} else {// 没有内容或执行失败，需要清除文件和文件夹dirEntry
				if(dirEntry.isComplete() == false){//表明原来有文件和文件夹dirEntry，但是已经被清空
					updateDirEntry(dirEntry, new HashMap<String, DirEntry>());//清除文件和文件夹dirEntry
				}
				dirEntry_temp = dirEntry;
				dirEntry_temp.setStatus(DirEntry.STATUS_FAIL);
			}
			dirEntry_temp.setFlag(true);
		}
	}
	
	
	/**
	 * 更新，添加目录项到目录缓存中
	 * @param dirEntry_parent
	 * @param dirEntryMap_incomplete
	 */
	public DirEntry updateDirEntry(DirEntry dirEntry_parent, HashMap<String, DirEntry> dirEntryMap_incomplete){
		// A live view of the map's keys. It is used both to add new children and to detect stale
		// ones.
		Set<String> incompleteFileIdSet 			=  dirEntryMap_incomplete.keySet();
		
		// When isComplete is true, the existing child vectors are merged in place. Otherwise fresh
		// vectors are built and replace them.
		if(dirEntry_parent == null || dirEntry_parent.isComplete()){
			
			Vector<String> folderChildIds = dirEntry_parent.getFolderChildIds();
			Vector<String> fileChildIds			= dirEntry_parent.getFileChildIds();
			Vector<DirEntry> fileChilds 			= dirEntry_parent.getFileChilds();
			Vector<DirEntry> folderChilds		= dirEntry_parent.getFolderChilds();
			DirEntry recycleDirEntry = null;
			String	 recycleId								 = null;
			
			DirEntry temp_dirEntry 					 = null;
			String	 temp_incompleteFileId		 = null;
			
			String   temp_id								 = null;
			String   temp_fileType					 = null;	
			
			// For a group root (parent "g_0"), the recycle entry is kept as the last folder child.
			// It is detached here so the stale sweep below cannot drop it, and it is reattached at
			// the end.
			if("g_0".equals(dirEntry_parent.getParent())){
				recycleDirEntry = folderChilds.remove(folderChilds.size() - 1);
				recycleId =  folderChildIds.remove(folderChildIds.size() - 1);
			}
			
			for(Iterator<String> incompleteFileIdIterator = incompleteFileIdSet.iterator(); incompleteFileIdIterator.hasNext();){
				temp_incompleteFileId = incompleteFileIdIterator.next();
				temp_dirEntry = cacheDataManager.getDirEntry(temp_incompleteFileId);//先从缓存中找
				if(temp_dirEntry == null){
					temp_dirEntry = dirEntryMap_incomplete.get(temp_incompleteFileId);
					cacheDataManager.putDirEntry(temp_dirEntry);
				}else{//并不更新该dirEntry，因为它还指向它
					// The cached object is updated in place instead of replaced, so every vector
					// already holding it sees the new values.
					DirEntryUtil.copyDirEntryProperty(temp_dirEntry, dirEntryMap_incomplete.get(temp_incompleteFileId));
				}
				// A child not yet in the lists joins them: a new one, or one cached from another
				// folder (moved here).
				if(!fileChildIds.contains(temp_incompleteFileId) && !folderChildIds.contains(temp_incompleteFileId)){
					temp_id = temp_dirEntry.getFileid();
					temp_fileType = temp_dirEntry.getFtype();
					if("file".equals(temp_fileType) || "delfile".equals(temp_fileType)){
						fileChilds.add(temp_dirEntry);
						fileChildIds.add(temp_id);
					}else if("folder".equals(temp_fileType) || "delfolder".equals(temp_fileType)){
						folderChilds.add(temp_dirEntry);
						folderChildIds.add(temp_id);
					}
				}
				// Set even for children that were already listed. A child cached under another
				// folder is thereby reparented here.
				temp_dirEntry.setParent(dirEntry_parent.getFileid());//当该dirEntry是子条目时有用
			}
			//清除已经不存在的文件和文件夹
			for(int i = 0; i < fileChildIds.size(); i++){
				temp_id = fileChildIds.get(i);
				if(incompleteFileIdSet.contains(temp_id) == false){
					// A child moved to a folder listed since (its parent now) stays cached for it.
					if(dirEntry_parent.getFileid().equals(fileChilds.get(i).getParent())){
						// The entry is evicted from the cache only if it still names this folder
						// as its parent.
						cacheDataManager.remove(temp_id);
					}
					fileChildIds.remove(i);
					fileChilds.remove(i);
					i--;
				}
			}
			for(int i = 0; i < folderChildIds.size(); i++){
				temp_id = folderChildIds.get(i);
				if(incompleteFileIdSet.contains(temp_id) == false){
					if(dirEntry_parent.getFileid().equals(folderChilds.get(i).getParent())){
						cacheDataManager.remove(temp_id);
					}
					folderChildIds.remove(i);
					folderChilds.remove(i);
					i--;
				}
			}
			if("g_0".equals(dirEntry_parent.getParent())){
				folderChildIds.add(recycleId);
				folderChilds.add(recycleDirEntry);
			}
		}else{
			Vector<String> folderChildIds = new Vector<String>();
			Vector<String> fileChildIds			= new Vector<String>();
			Vector<DirEntry> fileChilds 			= new Vector<DirEntry>();
			Vector<DirEntry> folderChilds		= new Vector<DirEntry>();
			String   temp_fileType					 = null;	
			DirEntry temp_dirEntry 					 = null;
			String	 temp_incompleteFileId		 = null;
			for(Iterator<String> incompleteFileIdIterator = incompleteFileIdSet.iterator(); incompleteFileIdIterator.hasNext();){
				temp_incompleteFileId = incompleteFileIdIterator.next();
				temp_dirEntry = cacheDataManager.getDirEntry(temp_incompleteFileId);
				if(temp_dirEntry == null){
					temp_dirEntry = dirEntryMap_incomplete.get(temp_incompleteFileId);
					// Only newly cached children get their parent set. A child already cached
					// keeps its stored parent and properties in this branch.
					temp_dirEntry.setParent(dirEntry_parent.getFileid());//当该dirEntry是子条目时有用
					cacheDataManager.putDirEntry(temp_dirEntry);
				}
				temp_fileType = temp_dirEntry.getFtype();
				if("file".equals(temp_fileType) || "delfile".equals(temp_fileType)){
					fileChilds.add(temp_dirEntry);
					fileChildIds.add(temp_incompleteFileId);
				}else if("folder".equals(temp_fileType) || "delfolder".equals(temp_fileType)){
					folderChilds.add(temp_dirEntry);
					folderChildIds.add(temp_incompleteFileId);
				}
			}
			dirEntry_parent.setFileChildIds(fileChildIds);
			dirEntry_parent.setFileChilds(fileChilds);
			dirEntry_parent.setFolderChildIds(folderChildIds);
			dirEntry_parent.setFolderChilds(folderChilds);
			
			if("g_0".equals(dirEntry_parent.getParent())){
				// The recycle id is "c_" plus the converted id of the group root. An existing
				// cached bin is reused so its contents survive.
				String recycleId = "c_" + StringUtil.getRealFileId(dirEntry_parent.getFileid());
				DirEntry recycleDirEntry = cacheDataManager.getDirEntry(recycleId);
				if(recycleDirEntry == null){
					recycleDirEntry = new DirEntry();
					recycleDirEntry.setFileid(recycleId);
					recycleDirEntry.setGroupId(dirEntry_parent.getGroupId());
					recycleDirEntry.setFtype("folder");
					recycleDirEntry.setParent(dirEntry_parent.getFileid());
					recycleDirEntry.setFname("回收站");//名字
					cacheDataManager.putDirEntry(recycleDirEntry);
				}
				// Appended after all other folders. The merge branch relies on this position when
				// it removes the last folder child.
				folderChildIds.add(recycleId);
				folderChilds.add(recycleDirEntry);
			}
		}
		return dirEntry_parent;
	}
	
	/**
	 * 更新本地缓存数据
	 * @param fileId
	 */
	public void updateCacheDirEntry(String fileId){
		DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);
		String	 fileType	= dirEntry.getFtype();
		
		// The parent's lists change only for types "file" and "folder". Any entry is evicted from
		// the cache, even when its parent is not cached.
		DirEntry parentDirEntry = cacheDataManager.getDirEntry(dirEntry.getParent());
		if(parentDirEntry != null){
			if("file".equals(fileType)){
				parentDirEntry.getFileChildIds().remove(fileId);
				parentDirEntry.getFileChilds().remove(dirEntry);
			}else if("folder".equals(fileType)){
				parentDirEntry.getFolderChildIds().remove(fileId);
				parentDirEntry.getFolderChilds().remove(dirEntry);
			}
		}
		cacheDataManager.remove(fileId);
	}
	/**
	 * 更新本地缓存数据(回收站)，从缓存及其父目录中移除该条目
	 * @param fileId
	 * @param type
	 */
	public void updateRecycleCacheDirEntry(String fileId, int type){
		// Only "delfile" and "delfolder" entries leave the parent's lists. The parent is looked up
		// before eviction.
		if(type == RECYCLE_CLEAN){
			DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);
			if(dirEntry != null){
				String	  fileType	= dirEntry.getFtype();
				
				DirEntry parentDirEntry = cacheDataManager.getDirEntry(dirEntry.getParent());
				cacheDataManager.remove(fileId);
				if("delfile".equals(fileType)){
					parentDirEntry.getFileChildIds().remove(fileId);
					parentDirEntry.getFileChilds().remove(dirEntry);
				}else if("delfolder".equals(fileType)){
					parentDirEntry.getFolderChildIds().remove(fileId);
					parentDirEntry.getFolderChilds().remove(dirEntry);
				}
			}
		}
		
		// Performs the same local removal as RECYCLE_CLEAN. The restored item reappears in its
		// folder on a later dir call.
		if(type == RECYCLE_RECOVER){
			DirEntry old_dirEntry = cacheDataManager.getDirEntry(fileId);
			if(old_dirEntry != null){
				String	 old_fileType	= old_dirEntry.getFtype();
				
				DirEntry old_parentDirEntry = cacheDataManager.getDirEntry(old_dirEntry.getParent());
				cacheDataManager.remove(fileId);
				if("delfile".equals(old_fileType)){
					old_parentDirEntry.getFileChildIds().remove(old_dirEntry.getFileid());
					old_parentDirEntry.getFileChilds().remove(old_dirEntry);
				}else if("delfolder".equals(old_fileType)){
					old_parentDirEntry.getFolderChildIds().remove(old_dirEntry.getFileid());
					old_parentDirEntry.getFolderChilds().remove(old_dirEntry);
				}
			}
		}
	}
}
