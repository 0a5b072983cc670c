/*
 * Caches directory entries, enterprise units, enterprise users, shareable flags and share-target
 * lists in one lazily created singleton, each kind in its own HashMap. Directory entries live in a
 * map built here and guarded by this object's lock. The enterprise unit and user maps are supplied
 * whole through their setters, and lookups and puts on them work only after those setters run.
 * Shareable flags and share lists are keyed by file id like directory entries but kept apart from
 * them, so clear empties directory entries only.
 */
package com.velberia.filesystem.core;

import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.EnterpriseUnit;
import com.velberia.filesystem.bean.EnterpriseUser;

import java.util.HashMap;
import java.util.List;

/**
 * Process-wide cache keyed by file id, org id, user name or path. Obtain it only through
 * getInstances.
 */
public class CacheDataManager {
	private static final String TAG = "CacheDataManager";
	private static CacheDataManager cacheDataManager;
	private static final int DEFAULT_CACHE_SIZE = 1000;
	/**
	 * Sized for 1000 entries up front; holds DirEntry by file id, and putting an entry whose id is
	 * already present replaces the older one.
	 */
	private HashMap<String, DirEntry> dirEntryMap;
	private HashMap<String, Boolean> shareableMap;
	private HashMap<String, EnterpriseUser> enterpriseUserMap;
	private HashMap<String, EnterpriseUnit> enterpriseUnitMap;
	private HashMap<String, EnterpriseUnit> pathEnterpriseUnitMap;
	private HashMap<String, List<Object>> shareToUsersMap;

	private CacheDataManager() {
		dirEntryMap = new HashMap<String, DirEntry>(DEFAULT_CACHE_SIZE);
		shareableMap = new HashMap<String, Boolean>();
		shareToUsersMap = new HashMap<String, List<Object>>();
	}

	/**
	 * Synchronized on the class so two first callers cannot both create an instance.
	 */
	public synchronized static CacheDataManager getInstances() {
		if (cacheDataManager == null) {
			cacheDataManager = new CacheDataManager();		
		}
		return cacheDataManager;
	}

	public synchronized void putDirEntry(DirEntry dirEntry) {
		dirEntryMap.put(dirEntry.getFileid(), dirEntry);
	}
	
	public void putEnterpriseUnitWithId(EnterpriseUnit enterpriseUnit) {
		enterpriseUnitMap.put(enterpriseUnit.getOrgid(), enterpriseUnit);
	}
	
	public void putEnterpriseUnitWithPath(EnterpriseUnit enterpriseUnit) {
		// The key is the path itself, as getEnterpriseUnitByPath looks it up.
		// setPathEnterpriseUnitMap must be called first.
		pathEnterpriseUnitMap.put(enterpriseUnit.getPath(), enterpriseUnit);
	}
	
	public synchronized DirEntry getDirEntry(String fileId) {
		return dirEntryMap.get(fileId);
	}
	
	public EnterpriseUnit getEnterpriseUnitById(String id) {
		return enterpriseUnitMap.get(id);
	}
	
	public EnterpriseUnit getEnterpriseUnitByPath(String path) {
		return pathEnterpriseUnitMap.get(path);
	}
	
	public EnterpriseUser getEnterpriseUser(String username) {
		return enterpriseUserMap.get(username);
	}

	public synchronized DirEntry remove(String fileId) {
		return dirEntryMap.remove(fileId);
	}

	public synchronized void clear() {
		dirEntryMap.clear();
	}

	/**
	 * Returns the live map itself, so changes made through it bypass the lock taken by
	 * putDirEntry, getDirEntry, remove and clear.
	 */
	public HashMap<String, DirEntry> getDirEntryMap() {
		return dirEntryMap;
	}
	
	public HashMap<String, EnterpriseUser> getEnterpriseUserMap() {
		return enterpriseUserMap;
	}
	
	public void setEnterpriseUserMap(HashMap<String, EnterpriseUser> enterpriseUserMap) {
		this.enterpriseUserMap = enterpriseUserMap;
	}
	
	public void setEnterpriseUnitMap(HashMap<String, EnterpriseUnit> enterpriseUnitMap) {
		this.enterpriseUnitMap = enterpriseUnitMap;
	}
	
	public void setPathEnterpriseUnitMap(HashMap<String, EnterpriseUnit> pathEnterpriseUnitMap) {
		this.pathEnterpriseUnitMap = pathEnterpriseUnitMap;
	}
	
	/**
	 * Unboxes the stored Boolean, so putIsShareable must have stored a non-null value for this id
	 * first, or the call throws NullPointerException.
	 */
	public boolean getIsShareable(String fileId) {
		return shareableMap.get(fileId);
	}
	
	public void putIsShareable(String fileId, Boolean isShareable) {
		shareableMap.put(fileId, isShareable);
	}

	public List<Object>  getShareToUsers(String fileId) {
		return shareToUsersMap.get(fileId);
	}

	public void putShareToUsers(String fileId, List<Object> shareUserNameList) {
		shareToUsersMap.put(fileId, shareUserNameList);
	}
}
