/*
 * In-memory singleton registry of uploads, keyed by SHA-1 and held in one HashMap. Callers put,
 * look up and remove entries by hash, list all of them, or list the hashes of entries in state 2.
 * The registry persists for the process until clear is called.
 */
package com.velberia.filesystem.core;

import com.velberia.filesystem.bean.UploadInfomation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 上传缓存数据管理类
 *
 */
public class UploadCacheDataManager {

	private static final String TAG = " UploadCacheDataManager";
	
	private static UploadCacheDataManager cacheDataManager = null;
	
	private static final int DEFAULT_CACHE_SIZE = 100;
	
	/**
	 * Key is the value returned by getSha1 at insertion time. A second put with an equal hash
	 * replaces the first entry.
	 */
	private HashMap<String, UploadInfomation>  uploadInformationMap = null;

	private UploadCacheDataManager(){
		if(uploadInformationMap == null){
			// 100 is only the initial capacity. The map grows past it.
			uploadInformationMap = new HashMap<String, UploadInfomation>(DEFAULT_CACHE_SIZE);
		}
	}
	
	public static synchronized UploadCacheDataManager getInstances(){
		if(cacheDataManager == null){
			cacheDataManager = new UploadCacheDataManager();
		}
		return cacheDataManager;
	}
	
	/**
	 * 将上传数据保存到缓存中去
	 * @param uploadInfomation
	 */
	public void putUploadInformation(UploadInfomation uploadInfomation){
		// Keyed by the object's own hash, so getSha1 must already be set when this is called.
		uploadInformationMap.put(uploadInfomation.getSha1(), uploadInfomation);
	}
	/**
	 * 根据sha1值从缓存中获取UploadInfomation对象
	 * @param sha1
	 * @return
	 */
	public UploadInfomation getUploadInformation(String sha1){
		return uploadInformationMap.get(sha1);
	}
	
	/**
	 * 获得所有正在上传的文件列表
	 * @return
	 */
	public List<UploadInfomation> getUploadInformationList(){
		// A new list that the caller may change without affecting the map. Its order follows
		// HashMap iteration and is unspecified.
		List<UploadInfomation> uploadInfomations = new ArrayList<UploadInfomation>();
		Set<String> keySet = uploadInformationMap.keySet();
		String sha1 = null;
		UploadInfomation uploadInfomation = null;
		for(Iterator<String> keyIterator = keySet.iterator(); keyIterator.hasNext();){
			sha1 = keyIterator.next();
			uploadInfomation = uploadInformationMap.get(sha1);
			uploadInfomations.add(uploadInfomation);
		}
		return uploadInfomations;
	}
	/**
	 * 删除某条正在上传
	 * @param sha1
	 * @return
	 */
	public UploadInfomation removeUploadInformation(String sha1){
	  return	uploadInformationMap.remove(sha1);
	}
	/**
	 * 获得上传错误的文件列表
	 * @return
	 */
	public List<String> getErrorUpload(){
		List<String> sha1s = new ArrayList<String>();
		Set<String> keySet = uploadInformationMap.keySet();
		String sha1 = null;
		UploadInfomation uploadInfomation = null;
		for(Iterator<String> keyIterator = keySet.iterator(); keyIterator.hasNext();){
			sha1 = keyIterator.next();
			uploadInfomation = uploadInformationMap.get(sha1);
			// Only entries whose state equals 2 are collected. Hashes are returned, not the
			// objects.
			if(uploadInfomation.getState() == 2){
				sha1s.add(sha1);
			}
		}
		return sha1s;
		
	}
	/**
	 * 清空所有数据
	 */
	public void clear(){
		uploadInformationMap.clear();
	}
	
}
