/*
 * Keeps download records keyed by file id in one lazily created singleton, so every caller sees
 * the same set. Records are added, read and removed one id at a time. The two list methods walk
 * the key set and copy out either every record or the ids of failed ones. Only getInstances is
 * synchronized, so concurrent callers of the other methods share the map without a lock.
 */
package com.velberia.filesystem.core;

import com.velberia.filesystem.bean.DownloadInfomation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DownloadCacheDataManager {

    private static final String TAG = " DownloadCacheDataManager";

    private static DownloadCacheDataManager cacheDataManager;

    private static final int DEFAULT_CACHE_SIZE = 100;

    private HashMap<String, DownloadInfomation> downloadInformationMap;

    private DownloadCacheDataManager() {
        downloadInformationMap = new HashMap<String, DownloadInfomation>(DEFAULT_CACHE_SIZE);
    }

    public synchronized static DownloadCacheDataManager getInstances() {

        if (cacheDataManager == null) {
            cacheDataManager = new DownloadCacheDataManager();
        }
        return cacheDataManager;
    }

    /**
     * A second record with the same file id replaces the first, so each id has at most one entry.
     */
    public void putDownloadInformation(DownloadInfomation downloadInfomation) {
        downloadInformationMap.put(downloadInfomation.getFileId(), downloadInfomation);
    }

    public DownloadInfomation getDownloadInformation(String fileId) {
        return downloadInformationMap.get(fileId);
    }

    /**
     * Returns a fresh list, so the caller may change it without touching the cache; its order
     * follows the HashMap's key iteration, not insertion order.
     */
    public List<DownloadInfomation> getDownloadInformationList() {
        List<DownloadInfomation> downloadInfomations = new ArrayList<DownloadInfomation>();
        Set<String> keySet = downloadInformationMap.keySet();
        for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
            downloadInfomations.add(downloadInformationMap.get(iterator.next()));
        }
        return downloadInfomations;
    }

    public DownloadInfomation removeDownloadInformation(String fileId) {
        return downloadInformationMap.remove(fileId);
    }

    /**
     * Returns an empty list when no record is in the failed state.
     */
    public List<String> getErrorDownload() {
        List<String> fileIds = new ArrayList<String>();
        Set<String> keySet = downloadInformationMap.keySet();
        for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
            String fileId = iterator.next();
            DownloadInfomation downloadInfomation = downloadInformationMap.get(fileId);
            // state 2 marks a failed download
            if (downloadInfomation.getState() == 2) {
                fileIds.add(fileId);
            }
        }
        return fileIds;
    }

    public void clear() {
        downloadInformationMap.clear();
    }
}
