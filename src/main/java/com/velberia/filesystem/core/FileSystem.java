/*
 * Client-side file-system layer that sends requests through FileSystemAPI with the user's
 * "filesys" service stub and mirrors the replies into the shared CacheDataManager tree of DirEntry
 * objects. Most remote methods follow one pattern: SUCCESS parses the JSON reply, OTHER_ERROR
 * gives up, and any other code calls retryOnce and then repeats the same call. dir and getRecycle
 * pass server listings to updateDirEntry, which merges the children into the cached parent and
 * keeps r_0 as the last folder child of f_0. The update*CacheDirEntry methods edit the cache
 * locally, with no server call. getInstances must come first: it builds the singleton and seeds
 * both roots through ini.
 */
package com.velberia.filesystem.core;

import com.velberia.filesystem.api.FileSystemAPI;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.util.DirEntryUtil;
import com.velberia.filesystem.util.JsonUtil;
import com.velberia.filesystem.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class FileSystem extends BaseCore {
	private static final String TAG = "FileSystem";
	private static FileSystem fileSystem;
	/**
	 * Static so that the static ini can reach it; it is assigned only in the constructor, which
	 * getInstances runs before it calls ini.
	 */
	private static CacheDataManager cacheDataManager;
	/**
	 * Read once, when the singleton is built; every remote call takes its "filesys" stub from this
	 * user's service stub map.
	 */
	private User user;
	/**
	 * Stays null until createMyPhotoFolderDirEntry finds or creates the folder.
	 */
	private DirEntry myPhotoDirEntry;
	private static final String MY_DOCUMENT_NAME = "我的文档";
	private static final String RECYCLE_NAME = "回收站";
	/**
	 * Page size for the single page, page 1, that getRecycle requests.
	 */
	private static final int RECYCLE_SIZE = 1000;
	/**
	 * Type codes accepted by updateRecycleCacheDirEntry.
	 */
	public static final int RECYCLE_CLEAN = 1;
	public static final int RECYCLE_RECOVER = 2;

	/**
	 * 构造方法
	 */
	private FileSystem() {
		cacheDataManager = CacheDataManager.getInstances();
		user = Account.getInstances().getUser();
	}

	/**
	 * 单例模式
	 */
	public synchronized static FileSystem getInstances() {
		if (fileSystem == null) {
			fileSystem = new FileSystem();
		}
		// The roots are seeded only when neither is cached, so an existing f_0 or r_0 is never
		// overwritten here.
		if (cacheDataManager.getDirEntry("f_0") == null
				&& cacheDataManager.getDirEntry("r_0") == null) {
			ini();
		}
		return fileSystem;
	}

	/**
	 * 获取用户总空间、已使用空间、剩余空间
	 */
	public void getSpace() {
		String result = FileSystemAPI.getSpace(user
				.getServiceStubs().get("filesys"));
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {
			List<String> results = JsonUtil.jsonToStringList(result);

			// The reply must hold exactly two values, total then used; otherwise the user's
			// figures stay unchanged. Example: total 1000 and used 250 give remaining 750.
			if (results.size() == 2) {
				user.setTotalCapacity(Long.valueOf(results.get(0)));
				user.setUsedCapacity(Long.valueOf(results.get(1)));
				user.setRemainingCapacity(user.getTotalCapacity()
						- user.getUsedCapacity());
			}
		} else if (resultCode == Constants.OTHER_ERROR) {

		} else {
			// After retryOnce the whole request is sent again, recursively, for as long as the
			// code is neither SUCCESS nor OTHER_ERROR.
			retryOnce();
			getSpace();
		}
	}

	/**
	 * 创建我的照片目录实例
	 */
	public void createMyPhotoFolderDirEntry() {
		// f_0 must already be cached with its folder children listed; an existing child named
		// "我的照片" is reused without any server call.
		DirEntry myDocumentDirEntry = cacheDataManager.getDirEntry("f_0");
		Vector<DirEntry> folders = myDocumentDirEntry.getFolderChilds();
		int size = folders.size();
		for (int i = 0; i < size; i++) {
			DirEntry folder = folders.get(i);
			if (folder.getFname().equals("我的照片")) {
				myPhotoDirEntry = folder;
				return;
			}
		}
		String fileId = newFolder("f_0", "我的照片", "");
		if (fileId != null && !fileId.equals("")) {
			// The new folder is fetched, cached and listed before it is linked into f_0, so its
			// own children are already loaded.
			myPhotoDirEntry = getFileInfo(fileId);
			if (myPhotoDirEntry != null) {
				cacheDataManager.putDirEntry(myPhotoDirEntry);
				dir(myPhotoDirEntry.getFileid());
				// size was read before the folder was created, so index size - 1 puts it just
				// before the last folder child, r_0. Example: with two folders plus r_0, size is
				// 3, the new folder goes to index 2 and r_0 moves to index 3.
				myDocumentDirEntry.getFolderChildIds().add(size - 1, fileId);
				myDocumentDirEntry.getFolderChilds().add(size - 1, myPhotoDirEntry);
			}
		}
	}

	/**
	 * 初始化根目录,我的文档和回收站
	 */
	public static void ini() {
		// Builds bare shells with no children; r_0 gets f_0 as its parent, and f_0 gets e_0.
		String[] rootFileId = { "r_0", "f_0" };
		for (int i = 0; i < rootFileId.length; i++) {
			DirEntry rootDirEntry = new DirEntry();
			rootDirEntry.setFileid(rootFileId[i]);
			rootDirEntry.setFtype("folder");
			if ("r_0".equals(rootFileId[i])) {
				rootDirEntry.setParent("f_0");
				rootDirEntry.setFname(RECYCLE_NAME);
			} else if ("f_0".equals(rootFileId[i])) {
				rootDirEntry.setParent("e_0");
				rootDirEntry.setFname(MY_DOCUMENT_NAME);
			}
			cacheDataManager.putDirEntry(rootDirEntry);
		}
	}

	/**
	 * 创建目录
	 * 
	 * @param pfileId
	 * @param fname
	 * @param footprint
	 * @return
	 */
	public String newFolder(String pfileId, String fname, String footprint) {
		// Cache ids carry a prefix; the server is sent the id from StringUtil.getRealFileId.
		String realFileId = StringUtil.getRealFileId(pfileId);
		String result = FileSystemAPI.newFolder(realFileId, fname, footprint,
				user.getServiceStubs().get("filesys"));
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {
			String[] results = JsonUtil.jsonToStringArray(result);
			// A reply counts as a success only when results[0] is "ok". The server id in
			// results[1] gets the "f_" prefix so it matches cache keys: 57 becomes "f_57". Every
			// other outcome returns "".
			if ("ok".equals(results[0])) {
				return "f_" + results[1];
			}
		} else if (resultCode == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			return newFolder(pfileId, fname, footprint);
		}
		return "";
	}

	/**
	 * 恢复文件或目录
	 * 
	 * @param fileId
	 * @param footprint
	 */
	public void recover(String fileId, String footprint) {
		String realFileId = StringUtil.getRealFileId(fileId);
		String result = FileSystemAPI.recover(realFileId, footprint,
				user.getServiceStubs().get("filesys"));
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {

		} else if (resultCode == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			recover(fileId, footprint);
		}
	}

	/**
	 * 彻底删除文件或目录
	 * 
	 * @param fileId
	 */
	public void clean(String fileId) {
		String realFileId = StringUtil.getRealFileId(fileId);
		String result = FileSystemAPI.clean(realFileId,
				user.getServiceStubs().get("filesys"));
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {

		} else if (resultCode == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			clean(fileId);
		}
	}

	/**
	 * 获取回收站中的删除的内容（文件或目录）
	 * 
	 * @param fileId
	 */
	public synchronized void getRecycle(String fileId) {
		// Returns at once when the entry is not cached, so an unknown id never reaches the server.
		DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);
		if (dirEntry == null) {
			return;
		}
		String result = FileSystemAPI.getRecycle(1, RECYCLE_SIZE,
				user.getServiceStubs().get("filesys"));
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {
			String[] results = JsonUtil.jsonToStringArray(result);
			// Recycle children are in results[3] and are keyed with the "r_" prefix, unlike the
			// "f_" keys that dir uses.
			HashMap<String, DirEntry> childMap = JsonUtil
					.jsonToDirEntryMap(results[3], "r_");
			dirEntry = updateDirEntry(dirEntry, childMap);
			dirEntry.setStatus(DirEntry.STATUS_OK);
		} else if (resultCode == Constants.OTHER_ERROR) {
			// An entry that was never filled gets empty child lists, so callers can walk it even
			// after a failure.
			if (!dirEntry.isComplete()) {
				HashMap<String, DirEntry> childMap = new HashMap<String, DirEntry>();
				dirEntry = updateDirEntry(dirEntry, childMap);
			}
			dirEntry.setStatus(DirEntry.STATUS_FAIL);
		} else {
			retryOnce();
			getRecycle(fileId);
		}
		// The flag is set on every path that gets past the early return, including after the retry
		// call has returned.
		dirEntry.setFlag(true);
	}

	/**
	 * 删除文件或目录
	 * 
	 * @param fileId
	 * @param footprint
	 */
	public void delete(String fileId, String footprint) {
		String realFileId = StringUtil.getRealFileId(fileId);
		String result = FileSystemAPI.delete(realFileId, footprint,
				user.getServiceStubs().get("filesys"));

		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {

		} else if (resultCode == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			delete(fileId, footprint);
		}
	}

	/**
	 * 获取文件系统操作版本号
	 * 
	 * @return
	 */
	public long getOpver() {
		String result = FileSystemAPI.getOpver(user
				.getServiceStubs().get("filesys"));
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {
			String[] results = JsonUtil.jsonToStringArray(result);
			// The version is read from results[1]; -1 is returned only on OTHER_ERROR.
			return Long.valueOf(results[1]);
		} else if (resultCode == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			return getOpver();
		}

		return -1;
	}

	/**
	 * 获取文件信息
	 * 
	 * @param fileId
	 * @return
	 */
	public DirEntry getFileInfo(String fileId) {
		String realFileId = StringUtil.getRealFileId(fileId);
		String result = FileSystemAPI.getFileInfo(realFileId,
				user.getServiceStubs().get("filesys"));
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {
			// The entry is built with the "f_" prefix, matching the cache keys used by dir.
			return JsonUtil.jsonToDirEntry(result, "f_");
		} else if (resultCode == Constants.OTHER_ERROR) {

		} else {
			retryOnce();
			return getFileInfo(fileId);
		}
		return null;
	}

	/**
	 * 获取父文件或目录下的所有子文件和子目录
	 * 
	 * @param fileId
	 */
	public synchronized void dir(String fileId) {
		// The id must already be cached, because dirEntry is used without a null check. A missing
		// parent is first filled in from getFileInfo.
		DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);
		String realFileId = StringUtil.getRealFileId(fileId);
		if (dirEntry.getParent() == null) {
			DirEntry dirEntry2 = fileSystem.getFileInfo(fileId);
			if (dirEntry2 != null) {
				dirEntry.setParent(dirEntry2.getParent());
			}
		}
		// File entries have no children, so no listing is requested for them.
		if ("file".equals(dirEntry.getFtype())) {
			return;
		}

		String result = FileSystemAPI.dir(realFileId,
				user.getServiceStubs().get("filesys"));

		// Unlike the other remote methods, dir does not retry: every code other than SUCCESS marks
		// the entry as failed.
		int resultCode = getResultCode(result);
		if (resultCode == Constants.SUCCESS) {
			String[] results = JsonUtil.jsonToStringArray(result);
			HashMap<String, DirEntry> childMap = JsonUtil
					.jsonToDirEntryMap(results[1],"f_");
			dirEntry = updateDirEntry(dirEntry, childMap);
			dirEntry.setStatus(DirEntry.STATUS_OK);
		} else {
			if (!dirEntry.isComplete()) {
				HashMap<String, DirEntry> childMap = new HashMap<String, DirEntry>();
				dirEntry = updateDirEntry(dirEntry, childMap);
			}
			dirEntry.setStatus(DirEntry.STATUS_FAIL);
		}
		dirEntry.setFlag(true);
	}

	/**
	 * 更新父目录实例的子文件和子目录数据
	 * 
	 * @param dirEntry
	 * @param childMap
	 * @return
	 */
	public DirEntry updateDirEntry(DirEntry dirEntry,
			HashMap<String, DirEntry> childMap) {
		// A complete entry is merged in place, so callers that hold its vectors see the changes;
		// any other entry gets newly built vectors.
		Set<String> fileIdSet = childMap.keySet();
		if (dirEntry == null || dirEntry.isComplete()) {
			Vector<String> folderChildIds = dirEntry.getFolderChildIds();
			Vector<String> fileChildIds = dirEntry.getFileChildIds();
			Vector<DirEntry> fileChilds = dirEntry.getFileChilds();
			Vector<DirEntry> folderChilds = dirEntry.getFolderChilds();
			Iterator<String> iterator = fileIdSet.iterator();
			// 我的文档下最后一个子目录是回收站，更新期间先取出，最后再放回
			String garbId;
			DirEntry garbEntry;
			// r_0 never appears in the server listing of f_0, so it is taken off the end before
			// the removal loops and put back after them.
			if ("f_0".equals(dirEntry.getFileid())) {
				garbEntry = folderChilds.remove(folderChilds.size() - 1);
				garbId = folderChildIds.remove(folderChildIds.size() - 1);
			} else {
				garbId = null;
				garbEntry = null;
			}
			String tempFileId;
			DirEntry tempDirEntry;
			while (iterator.hasNext()) {
				String fileId = iterator.next();
				// A cached child instance is reused and refreshed from the listing, so other
				// parents that reference it see the new data; unknown children are cached.
				tempDirEntry = cacheDataManager.getDirEntry(fileId);
				if (tempDirEntry == null) {
					tempDirEntry = childMap.get(fileId);
					cacheDataManager.putDirEntry(tempDirEntry);
				} else {
					DirEntryUtil.copyDirEntryProperty(tempDirEntry, childMap.get(fileId));
				}
				// A child not yet in the vectors joins them: a new one, or one cached from another
				// folder (moved here).
				if (!fileChildIds.contains(fileId) && !folderChildIds.contains(fileId)) {
					tempFileId = tempDirEntry.getFileid();
					String ftype = tempDirEntry.getFtype();
					if ("file".equals(ftype) || "delfile".equals(ftype)) {
						fileChilds.add(tempDirEntry);
						fileChildIds.add(tempFileId);
					} else if ("folder".equals(ftype)
							|| "delfolder".equals(ftype)) {
						folderChilds.add(tempDirEntry);
						folderChildIds.add(tempFileId);
					}
				}
				// shareParent is set once, by the first listing that contains the child, and never
				// to f_0.
				if (!"f_0".equals(dirEntry.getFileid())
						&& tempDirEntry.getShareParent() == null) {
					tempDirEntry.setShareParent(dirEntry.getFileid());
				}
			}
			// Drops children the server no longer lists. i-- keeps the index on the element that
			// shifted into slot i: with [a,b,c] and b gone, b is removed at 1, i drops to 0 and
			// then rises to 1, so c is checked next.
			for (int i = 0; i < fileChildIds.size(); i++) {
				tempFileId = fileChildIds.get(i);
				if (!fileIdSet.contains(tempFileId)) {
					// A child moved to a folder listed since (its parent now) stays cached for it.
					tempDirEntry = fileChilds.get(i);
					if (tempDirEntry.getParent() == null || tempDirEntry.getParent().equals(dirEntry.getFileid())) {
						cacheDataManager.remove(tempFileId);
					}
					fileChildIds.remove(i);
					fileChilds.remove(i);
					i--;
				}
			}
			for (int i = 0; i < folderChildIds.size(); i++) {
				tempFileId = folderChildIds.get(i);
				if (!fileIdSet.contains(tempFileId)) {
					tempDirEntry = folderChilds.get(i);
					// Same rule as for files: only a child whose parent is unknown or is this
					// folder leaves the cache.
					if (tempDirEntry.getParent() == null || tempDirEntry.getParent().equals(dirEntry.getFileid())) {
						cacheDataManager.remove(tempFileId);
					}
					folderChildIds.remove(i);
					folderChilds.remove(i);
					i--;
				}
			}
			if ("f_0".equals(dirEntry.getFileid())) {
				folderChildIds.add(garbId);
				folderChilds.add(garbEntry);
			}
		} else {
			// Only the types file, delfile, folder and delfolder are kept; entries of any other
			// type are cached but not listed.
			Vector<String> fileChildIds = new Vector<String>();
			Vector<String> folderChildIds = new Vector<String>();
			Vector<DirEntry> fileChilds = new Vector<DirEntry>();
			Vector<DirEntry> folderChilds = new Vector<DirEntry>();
			Iterator<String> iterator = fileIdSet.iterator();
			while (iterator.hasNext()) {
				String fileId = iterator.next();
				DirEntry fileChild = cacheDataManager.getDirEntry(fileId);
				if (fileChild == null) {
					fileChild = childMap.get(fileId);
					cacheDataManager.putDirEntry(fileChild);
				}
				if (!"f_0".equals(dirEntry.getFileid())
						&& fileChild.getShareParent() == null) {
					fileChild.setShareParent(dirEntry.getFileid());
				}
				String ftype = fileChild.getFtype();
				if ("folder".equals(ftype) || "delfolder".equals(ftype)) {
					folderChildIds.add(fileId);
					folderChilds.add(fileChild);

				} else if ("file".equals(ftype) || "delfile".equals(ftype)) {
					fileChildIds.add(fileId);
					fileChilds.add(fileChild);
				}
			}
			// r_0 is always appended last; later merges on f_0 depend on this position.
			if ("f_0".equals(dirEntry.getFileid())) {
				folderChildIds.add("r_0");
				folderChilds.add(cacheDataManager.getDirEntry("r_0"));
			}
			dirEntry.setFileChildIds(fileChildIds);
			dirEntry.setFolderChildIds(folderChildIds);
			dirEntry.setFileChilds(fileChilds);
			dirEntry.setFolderChilds(folderChilds);
		}
		return dirEntry;
	}

	/**
	 * 获取我的照片目录实例
	 * 
	 * @return
	 */
	public DirEntry getMyPhotoDirEntry() {
		return myPhotoDirEntry;
	}

	/**
	 * 本地移动目录树目录更新
	 * 
	 * @param fileId
	 */
	public void updateCacheDirEntry(String fileId) {
		// The entry must be cached. Only "file" and "folder" entries are detached from a cached
		// parent; the entry leaves the cache in every case.
		DirEntry dirEntry = cacheDataManager.getDirEntry(fileId);
		String fileType = dirEntry.getFtype();
		DirEntry parentDirEntry = cacheDataManager.getDirEntry(dirEntry
				.getParent());
		if(parentDirEntry!=null){
			if ("file".equals(fileType)) {
				parentDirEntry.getFileChildIds().remove(fileId);
				parentDirEntry.getFileChilds().remove(dirEntry);
			} else if ("folder".equals(fileType)) {
				parentDirEntry.getFolderChildIds().remove(fileId);
				parentDirEntry.getFolderChilds().remove(dirEntry);
			}
		}
		cacheDataManager.remove(fileId);
	}

	/**
	 * 本地从回收站回收和清除文件和目录
	 * 
	 * @param fileId
	 * @param type
	 */
	public void updateRecycleCacheDirEntry(String fileId, int type) {
		DirEntry dirEntry;
		// Both types make the same cache edit. Only "delfile" and "delfolder" entries are
		// detached, and the parent is used without a null check, so it must be cached.
		if (type == RECYCLE_CLEAN) {
			dirEntry = cacheDataManager.getDirEntry(fileId);
			if(dirEntry!=null){
				String fileType = dirEntry.getFtype();
				DirEntry parentDirEntry = cacheDataManager.getDirEntry(dirEntry
						.getParent());
				cacheDataManager.remove(fileId);
				if ("delfile".equals(fileType)) {
					parentDirEntry.getFileChildIds().remove(fileId);
					parentDirEntry.getFileChilds().remove(dirEntry);
				} else if ("delfolder".equals(fileType)) {
					parentDirEntry.getFolderChildIds().remove(fileId);
					parentDirEntry.getFolderChilds().remove(dirEntry);
				}
		     }
		}
		if (type == RECYCLE_RECOVER) {
			dirEntry = cacheDataManager.getDirEntry(fileId);
			if(dirEntry!=null){
				String fileType = dirEntry.getFtype();
				DirEntry parentDirEntry = cacheDataManager.getDirEntry(dirEntry
						.getParent());
				cacheDataManager.remove(fileId);
				if ("delfile".equals(fileType)) {
					parentDirEntry.getFileChildIds().remove(dirEntry.getFileid());
					parentDirEntry.getFileChilds().remove(dirEntry);
				} else if ("delfolder".equals(fileType)) {
					parentDirEntry.getFolderChildIds().remove(dirEntry.getFileid());
					parentDirEntry.getFolderChilds().remove(dirEntry);
				}
			}
		}
	}
}
