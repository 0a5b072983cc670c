/*
 * Contract for saving a map of DirEntry objects, loading the stored entries back, and clearing
 * them.
 */
package com.velberia.filesystem.dao;

import com.velberia.filesystem.bean.DirEntry;

import java.util.HashMap;

public interface DirEntryDAO {
    public void batchInsert(HashMap<String, DirEntry> dirHashMap);

    public void loadAll();

    public void loadAllShareOut();

    public void cleanAll();


}
