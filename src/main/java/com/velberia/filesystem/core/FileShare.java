/*
 * Wraps calls to the "fileshare" service stub and keeps a local directory cache in step with their
 * results. Each call maps the cache id through StringUtil.getRealFileId, calls the matching
 * FileShareAPI method and branches on getResultCode: SUCCESS updates CacheDataManager, OTHER_ERROR
 * gives up quietly, and any other code calls retryOnce and then the same method again with the
 * same arguments. Shares live under two virtual roots, "i_0" for received files and "o_0" for
 * files shared out, both parented to "e_0". updateDirEntry and updateShareDirEntry merge a fetched
 * child map into a parent's four parallel Vectors, which hold file ids, file entries, folder ids
 * and folder entries.
 */
package com.velberia.filesystem.core;

import com.velberia.filesystem.api.FileShareAPI;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.EnterpriseUnit;
import com.velberia.filesystem.bean.EnterpriseUser;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.util.DirEntryUtil;
import com.velberia.filesystem.util.JsonUtil;
import com.velberia.filesystem.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * 共享相关操作
 */
public class FileShare extends BaseCore {
	private final static String TAG = FileShare.class.getSimpleName();
	/**
	 * The lazily created singleton. getInstances is synchronized, so only one instance is ever
	 * built.
	 */
	private static FileShare fileShare;
	/**
	 * Static, but set only in the constructor, so it stays null until getInstances has built the
	 * singleton; ini reads it, so ini depends on that first call.
	 */
	private static CacheDataManager cacheDataManager;
	/**
	 * Read from Account once, when the singleton is built; every request takes its "fileshare"
	 * service stub from this user.
	 */
	private User user;
	/** 共享类型 **/
	public static final int OPERATION_SHARE = 1;
	/**
	 * The share type passed to updateCacheShareDirEntry; only OPERATION_UN_SHARE changes the cache
	 * there.
	 */
	public static final int OPERATION_UN_SHARE = 2;

	/**
	 * Display names given to the virtual roots "i_0" and "o_0" by ini.
	 */
	private static final String SHARE_IN_NAME = "我收到的共享文件";
	private static final String SHARE_OUT_NAME = "我共享出去的文件";

	private FileShare() {
		cacheDataManager = CacheDataManager.getInstances();
		user = Account.getInstances().getUser();
	}

	/**
	 * The root check runs on every call, not just the first, so the roots are rebuilt whenever the
	 * cache has lost both of them.
	 */
	public static synchronized FileShare getInstances() {
		if (fileShare == null) {
			fileShare = new FileShare();
		}
		// 第一次发现根目录不存在需要初始化目录
		if (cacheDataManager.getDirEntry("o_0") == null
				&& cacheDataManager.getDirEntry("i_0") == null) {
			// Reached only when both roots are missing; if just one is gone, neither is recreated
			// here.
			ini();
		}
		return fileShare;
	}

	/**
	 * 说明 初始化缓存的虚拟根目录
	 */
	public static void ini() {
		// Each call makes new DirEntry objects of type "folder" under "e_0" with no child lists
		// set, so they start with no children until a listing merges into them.
		String fileIds[] = { "i_0", "o_0" };
		for (int i = 0; i < fileIds.length; i++) {
			DirEntry dir = new DirEntry();
			dir.setFileid(fileIds[i]);
			dir.setFtype("folder");
			if ("i_0".equals(fileIds[i])) {
				dir.setParent("e_0");
				dir.setFname(SHARE_IN_NAME);
			} else if ("o_0".equals(fileIds[i])) {
				dir.setParent("e_0");
				dir.setFname(SHARE_OUT_NAME);
			}
			cacheDataManager.putDirEntry(dir);
		}
	}

	/**
	 * 说明 测试文件或者文本夹是否可共享 参数 fileid 文件id
	 * 
	 */
	public void isSharable(String actionfileid) {
		// The server gets the id from getRealFileId, while the cache stays keyed by the original
		// actionfileid.
		String fileid = StringUtil.getRealFileId(actionfileid);
		String response = FileShareAPI.isSharable(fileid,
				user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			// 添加到缓存中。
			cacheDataManager.putIsShareable(actionfileid, true);
		} else if (result != Constants.OTHER_ERROR) {
			// Any code other than 1 or 0 repeats the same call once, with the same arguments.
			retryOnce();
			isSharable(actionfileid);
		} else {
			// Only OTHER_ERROR records false; other failure codes store nothing until a retried
			// call settles.
			cacheDataManager.putIsShareable(actionfileid, false);
		}
	}

	/**
	 * 说明 共享文件到多个组或者用户 参数 usernameList 共享目标,以，为分割线 参数 fileid 文件或文本夹id
	 * 
	 */
	public void shareFile(List<Object> users, String actionfileid) {
		// Builds "path|flag" pairs joined by commas. For example, a unit at "A\B" followed by a
		// user at "A\C\bob" gives "A\B|1,A\C\bob|0". An empty list also yields an empty string,
		// and an element of neither type adds nothing but still gets its comma.
		StringBuffer usernameList = new StringBuffer();
		if (users == null) {
			// 共享至全公司
			usernameList.append("");
		} else {
			// 共享至部分人或组
			int size = users.size();
			for (int i = 0; i < size; i++) {
				Object obj = users.get(i);
				// 分享到组为1，分享到用户为0
				if (obj instanceof EnterpriseUnit) {
					EnterpriseUnit unit = (EnterpriseUnit) obj;
					usernameList.append(unit.getPath()).append("|1");
				}
				if (obj instanceof EnterpriseUser) {
					EnterpriseUser eu = (EnterpriseUser) obj;
					usernameList.append(eu.getPath()).append("|0");
				}
				if (i != size - 1) {
					usernameList.append(",");
				}
			}
		}
		String fileid = StringUtil.getRealFileId(actionfileid);
		String response = FileShareAPI.shareFile(usernameList.toString(),
				fileid, user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		// Both SUCCESS and OTHER_ERROR end here without touching the cache.
		if (result == Constants.SUCCESS
				|| result == Constants.OTHER_ERROR) {
		} else {
			retryOnce();
			shareFile(users, actionfileid);
		}
	}

	/**
	 * 说明 取消共享文件到多个组或者用户 参数 usernameList 共享目标,以，为分割线 参数 fileid
	 * 文件或文本夹id
	 * 
	 */
	public void unShareFile(String usernames, String actionfileid) {
		// usernames goes to the server unchanged, so the caller must supply the service's list
		// format.
		String fileid = StringUtil.getRealFileId(actionfileid);
		String response = FileShareAPI.unShareFile(usernames, fileid,
				user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS
				|| result == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			unShareFile(usernames, actionfileid);
		}
	}

	/**
	 * 说明 获取共享文件到的用户列表 参数 fileid 文件或文本夹id
	 * 
	 */
	public void getShareToUsersByFileId(String actionfileid) {
		String fileid = StringUtil.getRealFileId(actionfileid);
		List<Object> pList = new ArrayList<Object>();
		String response = FileShareAPI.getShareToUsersByFileId(fileid,
				user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			// Maps each shared-to path to "1" for a group or "0" for a user; any other value is
			// skipped.
			HashMap<String, String> maps = JsonUtil.jsonToUserName(response);
			Set<String> keys = maps.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String username = iterator.next();
				String value = maps.get(username);
				if ("1".equals(value)) {
					// 是组的时候
					pList.add(cacheDataManager.getEnterpriseUnitByPath(username));
				}
				if ("0".equals(value)) {
					// 是用户的时候
					username = username.substring(username.lastIndexOf("\\") + 1);
					pList.add(cacheDataManager.getEnterpriseUser(username));
				}
			}
			// The list is stored under the cache id actionfileid, not the server id.
			cacheDataManager.putShareToUsers(actionfileid, pList);
		} else if (result != Constants.OTHER_ERROR) {
			retryOnce();
			getShareToUsersByFileId(actionfileid);
		}
	}

	/**
	 * 说明 创建新文件夹 参数 name 文件名 参数 parentid 父类id
	 * 
	 */
	public void newFolder(String parent, String name) {
		// Only the server is changed; the parent's cached listing shows the new folder after a
		// later dirShareFolder merge.
		String parentid = StringUtil.getRealFileId(parent);
		String response = FileShareAPI.newFolder(parentid, name,
				user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS
				|| result == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			newFolder(parent, name);
		}
	}

	/**
	 * 说明 删除文件或文件夹 参数 fileid 文件或文本夹id
	 * 
	 */
	public void delete(String actionfileid) {
		String fileid = StringUtil.getRealFileId(actionfileid);
		String response = FileShareAPI.delete(fileid,
				user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS
				|| result == Constants.OTHER_ERROR) {
		} else {
			retryOnce();
			delete(actionfileid);
		}
	}

	/**
	 * 说明 查询文件是否更新过，用于筛选到底哪些有更新
	 * 
	 */
	public long getMaxOpver() {
		String response = FileShareAPI.getMaxOpver(
				user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			// Element 1 of the parsed array holds the version number. The method returns -1 only
			// for OTHER_ERROR.
			String[] contents = JsonUtil.jsonToStringArray(response);
			return Long.valueOf(contents[1]);
		} else {
			if (result != Constants.OTHER_ERROR) {
				retryOnce();
				return getMaxOpver();
			}
			return -1;
		}
	}

	/**
	 * 说明 根据ID获取文件的信息 参数 fileId文件ID或文件夹ID
	 * 
	 */
	public DirEntry getFileInfo(String actionfileid) {
		String fileid = StringUtil.getRealFileId(actionfileid);
		String response=FileShareAPI.getFileInfo(fileid, user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			// The "f_" prefix is handed to the parser for the returned entry; OTHER_ERROR yields
			// null instead.
			return JsonUtil.jsonToDirEntry(response,"f_");
		} else {
			if (result != Constants.OTHER_ERROR) {
				retryOnce();
				return getFileInfo(actionfileid);
			}
			return null;
		}
	}
	
	/**
	 * 说明 获取共享出去的列表或者共享进来的列表
	 * 
	 */
	public void dirShareFolder(String actionid){
		// Only cached entries that are not of type "file" are listed; unknown ids and plain files
		// return before any request.
		DirEntry parent = cacheDataManager.getDirEntry(actionid);
		if (parent != null && "file".equals(parent.getFtype())) {
			return;
		}
		if (parent == null) {
			return;
		}
		String fileid = StringUtil.getRealFileId(actionid);
		String response=FileShareAPI.dirShareFolder(fileid, user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			String[] results = JsonUtil.jsonToStringArray(response);
			// Element 1 of the response holds the children, which are parsed with the "i_" prefix
			// and then merged into the cached parent.
			HashMap<String, DirEntry> childMap = JsonUtil
					.jsonToDirEntryMap(results[1], "i_");
			// 更新parent的内容
			updateDirEntry(parent, childMap);
		} else {
			if (result != Constants.OTHER_ERROR) {
				retryOnce();
				dirShareFolder(actionid);
			}
		}
	}
	
	public void getAllShareOutRelation(){
		// May be null if the cache has been cleared; updateShareDirEntry then returns without
		// changes.
		DirEntry parent = cacheDataManager.getDirEntry("o_0");
		String response=FileShareAPI.getAllShareOutRelation(user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			HashMap<String, DirEntry> childMap = JsonUtil
					.jsonToShareDirEntryMap(response, "f_");
			// 更新parent的内容
			updateShareDirEntry(parent, childMap, user.getUsername());
		} else {
			if (result != Constants.OTHER_ERROR) {
				retryOnce();
				getAllShareOutRelation();
			}
		}
		
	}
	
	public void getAllShareInRelation(){
		// A null result means OTHER_ERROR, and then nothing is merged. Otherwise each sharer is
		// fetched in turn and merged into "i_0".
		List<String> usernames = getDistinctSharers();
		if(usernames!=null){
			int j = usernames.size();
			for (int i = 0; i < j; i++) {
				getSharesByUsername(usernames.get(i));
			}
			// 没有共享者时i_0的子列表为空，已完整时不变
			updateShareDirEntry(cacheDataManager.getDirEntry("i_0"), new HashMap<String, DirEntry>(), null);
		}
	}
	
	/**
	 * Children are parsed with the "i_" prefix. The sharer's name is passed on so that stale
	 * entries are removed only among that sharer's children.
	 */
	public void getSharesByUsername(String username){
		DirEntry parent = cacheDataManager.getDirEntry("i_0");
		String response=FileShareAPI.getSharesByUsername(username, user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			HashMap<String, DirEntry> childMap = JsonUtil
					.jsonToShareDirEntryMap(response, "i_");
			// 更新parent的内容
			updateShareDirEntry(parent, childMap, username);
		} else {
			if (result != Constants.OTHER_ERROR) {
				retryOnce();
				getSharesByUsername(username);
			}
		}
	}
	
	public List<String> getDistinctSharers(){
		String response=FileShareAPI.getDistinctSharers(user.getServiceStubs().get("fileshare"));
		int result = getResultCode(response);
		if (result == Constants.SUCCESS) {
			return JsonUtil.jsonToStringList(response);
		} else {
			if (result != Constants.OTHER_ERROR) {
				retryOnce();
				return getDistinctSharers();
			}
		}
		// Reached only on OTHER_ERROR, since every other path returns inside the branches.
		return null;
	}
	
	/**
	 * 说明 更新用户共享进来或者共享出去的文件列表
	 * 
	 */
	public DirEntry updateShareDirEntry(DirEntry parent,
			HashMap<String, DirEntry> childMap,String username) {
		// Every method called on a null parent is skipped by the first check.
		Set<String> keySet = childMap.keySet();
		if (parent == null) {
			// 根目录已不在缓存中（缓存已清空），没有可更新的列表
			return parent;
		} else if (parent.isComplete()) {
			// parent已是完整的，在现有的子列表上更新
			Vector<String> folderChildIds = parent.getFolderChildIds();
			Vector<String> fileChildIds = parent.getFileChildIds();
			Vector<DirEntry> fileChilds = parent.getFileChilds();
			Vector<DirEntry> folderChilds = parent.getFolderChilds();

			// The removal loops below sit inside this per-key loop, so they run once per received
			// child. With an empty childMap they never run and the parent is left unchanged.
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String subFileId = iter.next();
				DirEntry tempDir = cacheDataManager.getDirEntry(subFileId);
				if (tempDir == null) {
					tempDir = childMap.get(subFileId);
				}
				// 无论如何都会赋值parent
				tempDir.setShareParent(parent.getFileid());
				String ftype = tempDir.getFtype();
				String fileid = tempDir.getFileid();
				// Only children of "i_0" have their parent replaced. Children of "o_0" keep their
				// real folder parent and can appear in both places.
				if (parent.getFileid().equals("i_0")) {
					tempDir.setParent(parent.getFileid());
				}
				// 不在parent的子列表中的新child加入列表
				if (!fileChildIds.contains(fileid) && !folderChildIds.contains(fileid)) {
					// Types other than file, delfile, folder and delfolder are neither cached nor
					// listed.
					if ("file".equals(ftype) || "delfile".equals(ftype)) {
						cacheDataManager.putDirEntry(tempDir);
						fileChilds.add(tempDir);
						fileChildIds.add(fileid);
					} else if ("folder".equals(ftype)
							|| "delfolder".equals(ftype)) {
						cacheDataManager.putDirEntry(tempDir);
						folderChildIds.add(fileid);
						folderChilds.add(tempDir);
					}
				}

				// 更新parent中的child，该用户共享的旧child不在新列表中则将其删除
				for (int i = 0; i < fileChildIds.size(); i++) {
					String childId = fileChildIds.get(i);
					DirEntry cacheChild = cacheDataManager.getDirEntry(childId);
					System.out.println("文件id" + childId);
					System.out.println(cacheChild + "是否为空");
					String userName=cacheChild.getUsername_from();
					if(userName!=null){
						// Only children whose username_from equals the username argument can be
						// removed. When username is null, as in the empty merge from
						// getAllShareInRelation, equals always fails and nothing is removed.
						if(userName.equals(username)){
							if (!keySet.contains(childId)) {
								System.out.println("不存在文件");
								cacheDataManager.remove(childId);
								// Ids and entries are removed at the same index to keep the
								// parallel Vectors aligned. The decrement revisits that index:
								// with [a,b,c] and b stale, c moves to index 1 and is checked
								// next.
								fileChildIds.remove(i);
								fileChilds.remove(i);
								i--;
							}
						}
					}
				}
				for (int i = 0; i < folderChildIds.size(); i++) {
					String childId = folderChildIds.get(i);
					DirEntry cacheChild = cacheDataManager.getDirEntry(childId);
					String userName=cacheChild.getUsername_from();
					if(userName!=null&&userName.equals(username)){
						if (!keySet.contains(childId)) {
							System.out.println("不存在文件夹"
									+ cacheDataManager.getDirEntry(childId)
											.getFname());
							cacheDataManager.remove(childId);
							folderChildIds.remove(i);
							folderChilds.remove(i);
							i--;
						}
					}
				}
			}
		} else {
			// parent未完整，第一次构建子列表
			System.out.println("第一次构建");
			// The first build replaces the parent's lists outright; it has no removal pass and no
			// username filter.
			Vector<String> folderChildIds = new Vector<String>();
			Vector<String> fileChildIds = new Vector<String>();
			Vector<DirEntry> fileChilds = new Vector<DirEntry>();
			Vector<DirEntry> folderChilds = new Vector<DirEntry>();

			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String fileid = iter.next();
				DirEntry tempDir = cacheDataManager.getDirEntry(fileid);
				if (tempDir == null) {
					tempDir = childMap.get(fileid);
				}
				// 无论如何都会赋值parent
				tempDir.setShareParent(parent.getFileid());
				String ftype = tempDir.getFtype();
				if (parent.getFileid().equals("i_0")) {
					tempDir.setParent(parent.getFileid());
				}
				if ("file".equals(ftype) || "delfile".equals(ftype)) {
					cacheDataManager.putDirEntry(tempDir);
					fileChilds.add(tempDir);
					fileChildIds.add(fileid);
				} else if ("folder".equals(ftype) || "delfolder".equals(ftype)) {
					cacheDataManager.putDirEntry(tempDir);
					folderChildIds.add(fileid);
					folderChilds.add(tempDir);
				}
			}
			parent.setFileChildIds(fileChildIds);
			parent.setFolderChildIds(folderChildIds);
			parent.setFileChilds(fileChilds);
			parent.setFolderChilds(folderChilds);
		}
		return parent;
	}

	/**
	 * 说明 将父节点和新的子节点的数据进行更新处理
	 * 
	 */
	public DirEntry updateDirEntry(DirEntry parent,
			HashMap<String, DirEntry> childMap) {
		Set<String> keySet = childMap.keySet();
		// The first build reuses a cached entry as is, so its properties are not refreshed; only
		// the else branch copies newly fetched values onto cached entries.
		if (parent != null && !parent.isComplete()) {
			// parent未完整，第一次构建子列表
			Vector<String> folderChildIds = new Vector<String>();
			Vector<String> fileChildIds = new Vector<String>();
			Vector<DirEntry> fileChilds = new Vector<DirEntry>();
			Vector<DirEntry> folderChilds = new Vector<DirEntry>();

			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String subFileId = iter.next();
				DirEntry tempDir = cacheDataManager.getDirEntry(subFileId);
				if (tempDir == null) {
					tempDir = childMap.get(subFileId);
					cacheDataManager.putDirEntry(tempDir);
				}
				String ftype = tempDir.getFtype();
				if ("file".equals(ftype) || "delfile".equals(ftype)) {
					fileChilds.add(tempDir);
					// This branch uses the map key as the id, while the else branch uses
					// tempDir.getFileid().
					fileChildIds.add(subFileId);
				} else if ("folder".equals(ftype) || "delfolder".equals(ftype)) {
					folderChildIds.add(subFileId);
					folderChilds.add(tempDir);
				}
			}
			parent.setFileChildIds(fileChildIds);
			parent.setFolderChildIds(folderChildIds);
			parent.setFileChilds(fileChilds);
			parent.setFolderChilds(folderChilds);
		} else {
			// parent已是完整的，在现有的子列表上更新
			Vector<String> folderChildIds = parent.getFolderChildIds();
			Vector<String> fileChildIds = parent.getFileChildIds();
			Vector<DirEntry> fileChilds = parent.getFileChilds();
			Vector<DirEntry> folderChilds = parent.getFolderChilds();

			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String fileid = iter.next();
				DirEntry tempDir = cacheDataManager.getDirEntry(fileid);
				if (tempDir == null) {
					tempDir = childMap.get(fileid);
					cacheDataManager.putDirEntry(tempDir);
				}
				String ftype = tempDir.getFtype();
				String fileId = tempDir.getFileid();
				// 缓存中已有则复制新取得的属性（刚放入的即是新取得的）
				DirEntryUtil.copyDirEntryProperty(tempDir, childMap.get(fileid));
				// 不在parent子列表中的child（新的，或从别的目录移来的）加入列表
				if (!fileChildIds.contains(fileId) && !folderChildIds.contains(fileId)) {
					if ("file".equals(ftype) || "delfile".equals(ftype)) {
						fileChilds.add(tempDir);
						fileChildIds.add(fileId);
					} else if ("folder".equals(ftype)
							|| "delfolder".equals(ftype)) {
						folderChilds.add(tempDir);
						folderChildIds.add(fileId);
					}
				}
			}
			// 更新parent中的child，旧child不在新列表中则将其删除
			for (int i = 0; i < fileChildIds.size(); i++) {
				String childId = fileChildIds.get(i);
				// Same parallel removal as above. Any child id absent from the new key set is
				// dropped from the parent, and from the cache unless it moved to a folder listed
				// since (its parent now).
				if (!keySet.contains(childId)) {
					System.out.println("不存在文件");
					if (fileChilds.get(i).getParent() == null || fileChilds.get(i).getParent().equals(parent.getFileid())) {
						cacheDataManager.remove(childId);
					}
					fileChildIds.remove(i);
					fileChilds.remove(i);
					i--;
				}
			}
			// Folders follow the same rule as files: any id missing from the new listing leaves
			// the parent, and the cache too unless it now belongs to another folder.
			for (int i = 0; i < folderChildIds.size(); i++) {
				String childId = folderChildIds.get(i);
				if (!keySet.contains(childId)) {
					System.out.println("不存在文件夹"
							+ cacheDataManager.getDirEntry(childId).getFname());
					if (folderChilds.get(i).getParent() == null || folderChilds.get(i).getParent().equals(parent.getFileid())) {
						cacheDataManager.remove(childId);
					}
					folderChildIds.remove(i);
					folderChilds.remove(i);
					i--;
				}
			}
		}
		return parent;
	}
	
	
	/**
	 * Only OPERATION_UN_SHARE acts, and only on an entry listed under "o_0" (its share parent, set
	 * in updateShareDirEntry); only "file" and "folder" entries are detached.
	 * Vector.remove(Object) drops the first equal element.
	 */
	public void updateCacheShareDirEntry(String fileId,int type) {
		DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);
		if (dirEntry != null && type==OPERATION_UN_SHARE && "o_0".equals(dirEntry.getShareParent())) {
			// A share (OPERATION_SHARE) leaves the cache as it is; a newly shared entry appears
			// under "o_0" only after getAllShareOutRelation merges it.
			DirEntry parent=cacheDataManager.getDirEntry(dirEntry.getShareParent());
			String fileType = dirEntry.getFtype();
			if ("file".equals(fileType)) {
				parent.getFileChildIds().remove(fileId);
				parent.getFileChilds().remove(dirEntry);
			} else if ("folder".equals(fileType)) {
				parent.getFolderChildIds().remove(fileId);
				parent.getFolderChilds().remove(dirEntry);
			}
		}
	}
}
