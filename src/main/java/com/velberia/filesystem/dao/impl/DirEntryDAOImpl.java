/*
 * Persists directory entries to the SQLite table dir_entry and rebuilds the in-memory tree from
 * it. batchInsert replaces the whole table with one row per DirEntry, built by WrapContentValues,
 * inside one transaction. loadAll and loadAllShareOut read rows back for the current Account user.
 * They reuse any DirEntry the CacheDataManager singleton already holds, or create and register
 * one, and then append child entries to the parent's file and folder vectors. Each of the four
 * interface methods opens the database into the shared sqLiteDatabase field and closes it again,
 * through closeDataBase or directly in cleanAll.
 */
package com.velberia.filesystem.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.core.Account;
import com.velberia.filesystem.core.CacheDataManager;
import com.velberia.filesystem.dao.DirEntryDAO;
import com.velberia.filesystem.util.DataBaseOpenHelperUtil;
import com.velberia.filesystem.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class DirEntryDAOImpl implements DirEntryDAO {
    /**
     * Column order is a contract because every cursor built from this array is read by position:
     * index 0 is username, 6 fileid, 9 ftype, 10 fname, 13 complete and 25 shareparent. Inserting
     * or reordering a name here shifts every getString/getInt index in both load methods.
     */
    private static final String[] columns = {"username", "fsha", "opver", "parent", "fsize", "fver",
            "fileid", "prop", "ctime", "ftype", "fname", "mtime", "footprint", "complete",
            "username_from", "username_to", "right", "sopver", "creator", "prop0", "prop1",
            "prop2", "prop3", "prop4", "prop5","shareparent"};

    /**
     * Each of the four interface methods reassigns this field when it opens the database and
     * closes it before returning normally, so it holds no open handle between calls.
     */
    private SQLiteDatabase sqLiteDatabase;
    private DataBaseOpenHelperUtil dataOpenHelperUtil;
    private CacheDataManager cacheDataManager;
    private static final String TAG = "DirEntryDAOImpl";

    /**
     * Only builds the open helper and fetches the cache singleton; no database is opened until a
     * DAO method runs.
     */
    public DirEntryDAOImpl(Context context) {
        dataOpenHelperUtil = new DataBaseOpenHelperUtil(context);
        cacheDataManager = CacheDataManager.getInstances();
    }

    /**
     * Replaces the entire dir_entry table, including rows of every username, with the entries in
     * dirHashMap. Map keys are used only to look up values; the stored fileid comes from each
     * DirEntry. An empty map leaves the table empty, and a null map or null value throws a
     * NullPointerException.
     */
    @Override
    public void batchInsert(HashMap<String, DirEntry> dirHashMap) {
        Log.d(TAG, "存盘数据库" + Account.getInstances().getUser().getUsername());
        sqLiteDatabase = dataOpenHelperUtil.getWritableDatabase();
        // The delete and all inserts share one transaction, and endTransaction commits them only
        // because setTransactionSuccessful runs first; without that call the delete would be
        // rolled back too.
        sqLiteDatabase.beginTransaction();
        sqLiteDatabase.delete("dir_entry", null, null);
        DirEntry dirEntry;
        ContentValues contentValues;
        Set<String> keySet = dirHashMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            dirEntry = dirHashMap.get(iterator.next());
            contentValues = WrapContentValues(dirEntry);
            // Each row's username column is the currently logged-in user, set in
            // WrapContentValues, not a value taken from the DirEntry.
            sqLiteDatabase.insert("dir_entry", null, contentValues);
        }
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        closeDataBase();
    }

    /**
     * Rebuilds the folder tree in the cache. For every folder or delfolder row of the current user
     * whose complete column is 1, it finds or creates the cached DirEntry, then queries that
     * folder's children and appends them to its file or folder vectors. Rows with complete = 0 are
     * never taken as parents here but can still be attached as children.
     */
    @Override
    public void loadAll() {
        Cursor cursor;
        Cursor cursor1;
        DirEntry dirEntry;
        sqLiteDatabase = dataOpenHelperUtil.getWritableDatabase();
        String username = Account.getInstances().getUser().getUsername();
        Log.d(TAG, "取盘数据库" + username);
        // A row written by batchInsert from an entry whose isComplete() was false has complete =
        // 0, so it fails this filter.
        cursor1 = sqLiteDatabase.query("dir_entry", columns, "(ftype =? or ftype =?) and complete=? " +
                "and username=?", new String[]{"folder", "delfolder", "1", username}, null, null, null, null);
        while (cursor1.moveToNext()) {
            // A cached DirEntry is reused as is, and none of its fields are refreshed from the
            // row; only a cache miss builds a new entry from the row.
            dirEntry = cacheDataManager.getDirEntry(cursor1.getString(6));//1-是否为空
            // This is the type of the folder row's own fileid. It decides below whether the share
            // columns (14–17) or the creator and prop0–prop5 columns (18–24) are copied.
            String parentFileIdType = StringUtil.getFileIdType(cursor1.getString(6));
            if (dirEntry == null) {
                dirEntry = new DirEntry();
                dirEntry.setFileid(cursor1.getString(6));
                dirEntry.setFname(cursor1.getString(10));
                cacheDataManager.putDirEntry(dirEntry);
                dirEntry.setUserId(cursor1.getString(0));
                dirEntry.setFsha(cursor1.getString(1));
                dirEntry.setOpver(cursor1.getLong(2));
                dirEntry.setParent(cursor1.getString(3));
                dirEntry.setFsize(cursor1.getLong(4));
                dirEntry.setFver(cursor1.getInt(5));
                dirEntry.setProp(cursor1.getInt(7));
                dirEntry.setCtime(cursor1.getLong(8));
                dirEntry.setFtype(cursor1.getString(9));
                dirEntry.setMtime(cursor1.getLong(11));
                dirEntry.setFootprint(cursor1.getString(12));
                dirEntry.setShareParent(cursor1.getString(25));
                // Share fields are read only for "i_" and "o_" types and group fields only for
                // "g_" and "c_" types; for any other type those columns are not copied.
                if ("i_".equals(parentFileIdType) ||
                        "o_".equals(parentFileIdType)) {
                    dirEntry.setUsername_from(cursor1.getString(14));
                    dirEntry.setUsername_to(cursor1.getString(15));
                    dirEntry.setRight(cursor1.getString(16));
                    dirEntry.setSopver(cursor1.getInt(17));
                }
                if ("g_".equals(parentFileIdType) ||
                        "c_".equals(parentFileIdType)) {
                    dirEntry.setCreator(cursor1.getString(18));
                    dirEntry.setProp0(cursor1.getInt(19));
                    dirEntry.setProp1(cursor1.getInt(20));
                    dirEntry.setProp2(cursor1.getInt(21));
                    dirEntry.setProp3(cursor1.getInt(22));
                    dirEntry.setProp4(cursor1.getInt(23));
                    dirEntry.setProp5(cursor1.getInt(24));
                }
            }
            // Children are matched only on parent = this folder's fileid, without the username or
            // complete filters of the outer query.
            cursor = sqLiteDatabase.query("dir_entry", columns, "parent=?"
                    , new String[]{dirEntry.getFileid()}, null, null, null, null);
            Vector<String> folderChildIds, fileChildIds;
            Vector<DirEntry> fileChilds, folderChilds;
            // If the entry reports isComplete(), its existing child vectors are appended to rather
            // than replaced. Otherwise four new empty vectors are installed on the entry before
            // filling.
            if (dirEntry.isComplete()) {
                folderChildIds = dirEntry.getFolderChildIds();
                fileChildIds = dirEntry.getFileChildIds();
                fileChilds = dirEntry.getFileChilds();
                folderChilds = dirEntry.getFolderChilds();
            } else {
                folderChildIds = new Vector<String>();
                fileChildIds = new Vector<String>();
                fileChilds = new Vector<DirEntry>();
                folderChilds = new Vector<DirEntry>();
                dirEntry.setFileChildIds(fileChildIds);
                dirEntry.setFolderChildIds(folderChildIds);
                dirEntry.setFileChilds(fileChilds);
                dirEntry.setFolderChilds(folderChilds);
            }

            DirEntry childDirEntry;
            while (cursor.moveToNext()) {
                // Same cache-first lookup as for the parent: a cached child keeps its existing
                // fields.
                childDirEntry = cacheDataManager.getDirEntry(cursor.getString(6));//1-是否为空
                String fileIdType = StringUtil.getFileIdType(cursor.getString(6));
                if (childDirEntry == null) {
                    childDirEntry = new DirEntry();
                    childDirEntry.setFileid(cursor.getString(6));
                    childDirEntry.setFname(cursor.getString(10));
                    childDirEntry.setFtype(cursor.getString(9));
                    cacheDataManager.putDirEntry(childDirEntry);
                    childDirEntry.setUserId(cursor.getString(0));
                    childDirEntry.setFsha(cursor.getString(1));
                    childDirEntry.setOpver(cursor.getLong(2));
                    childDirEntry.setParent(cursor.getString(3));
                    childDirEntry.setFsize(cursor.getLong(4));
                    childDirEntry.setFver(cursor.getInt(5));
                    childDirEntry.setFileid(cursor.getString(6));
                    childDirEntry.setProp(cursor.getInt(7));
                    childDirEntry.setCtime(cursor.getLong(8));
                    childDirEntry.setFtype(cursor.getString(9));
                    childDirEntry.setMtime(cursor.getLong(11));
                    childDirEntry.setFootprint(cursor.getString(12));
                    childDirEntry.setShareParent(cursor.getString(25));
                    if ("i_".equals(fileIdType) ||
                            "o_".equals(fileIdType)) {
                        childDirEntry.setUsername_from(cursor.getString(14));
                        childDirEntry.setUsername_to(cursor.getString(15));
                        childDirEntry.setRight(cursor.getString(16));
                        childDirEntry.setSopver(cursor.getInt(17));
                    }
                    if ("g_".equals(fileIdType) ||
                            "c_".equals(fileIdType)) {
                        childDirEntry.setCreator(cursor.getString(18));
                        childDirEntry.setProp0(cursor.getInt(19));
                        childDirEntry.setProp1(cursor.getInt(20));
                        childDirEntry.setProp2(cursor.getInt(21));
                        childDirEntry.setProp3(cursor.getInt(22));
                        childDirEntry.setProp4(cursor.getInt(23));
                        childDirEntry.setProp5(cursor.getInt(24));
                    }
                }
                // By this point r_0 and c_0 have still been looked up or created and cached; this
                // only keeps them out of the current parent's child lists.
                if ("r_0".equals(childDirEntry.getFileid())
                        || "c_0".equals(childDirEntry.getFileid()))
                    continue;
                // A child goes into the file lists for file or delfile and into the folder lists
                // for folder or delfolder; any other ftype is cached but attached to neither list.
                if ("file".equals(childDirEntry.getFtype())
                        || "delfile".equals(childDirEntry.getFtype())) {
                    fileChildIds.add(childDirEntry.getFileid());
                    fileChilds.add(childDirEntry);
                } else if ("folder".equals(childDirEntry.getFtype())
                        || "delfolder".equals(childDirEntry.getFtype())) {
                    folderChildIds.add(childDirEntry.getFileid());
                    folderChilds.add(childDirEntry);
                }
            }
            // Each parent's child cursor is closed before the outer cursor advances, so at most
            // two cursors are open at once.
            cursor.close();
            // the sub-roots are skipped above and attached only to their fixed top-level folders
            if ("f_0".equals(dirEntry.getFileid())) {
                folderChildIds.add("r_0");
                folderChilds.add(cacheDataManager.getDirEntry("r_0"));
            }
            if ("g_0".equals(dirEntry.getFileid())) {
                folderChildIds.add("c_0");
                folderChilds.add(cacheDataManager.getDirEntry("c_0"));
            }
        }
        cursor1.close();
        closeDataBase();
    }

    /**
     * Loads only the share-out root: the row with fileid o_0, complete = 1 and the current
     * username. Every row whose shareparent column is o_0 then becomes its child. If no such root
     * row exists, nothing is loaded and the root cursor is still closed.
     */
    @Override
    public void loadAllShareOut() {
        Log.d(TAG, "取盘共享出去数据库");
        Cursor cursor;
        Cursor cursor1;
        DirEntry dirEntry;
        sqLiteDatabase = dataOpenHelperUtil.getWritableDatabase();
        String username = Account.getInstances().getUser().getUsername();
        cursor1 = sqLiteDatabase.query("dir_entry", columns, "fileid=? " +
                        "and complete=? and username=?",
                new String[]{"o_0", "1", username},
                null, null, null, null);
        // The test is if, not while, so at most one root row is used even when the query matches
        // several.
        if (cursor1.moveToNext()) {
            dirEntry = cacheDataManager.getDirEntry(cursor1.getString(6));//1-是否为空
            // Unlike loadAll, a newly built root copies the share and group columns (14–24)
            // whatever its id type.
            if (dirEntry == null) {
                dirEntry = new DirEntry();
                dirEntry.setFileid(cursor1.getString(6));
                dirEntry.setFname(cursor1.getString(10));
                cacheDataManager.putDirEntry(dirEntry);
                dirEntry.setUserId(cursor1.getString(0));
                dirEntry.setFsha(cursor1.getString(1));
                dirEntry.setOpver(cursor1.getLong(2));
                dirEntry.setParent(cursor1.getString(3));
                dirEntry.setFsize(cursor1.getLong(4));
                dirEntry.setFver(cursor1.getInt(5));
                dirEntry.setProp(cursor1.getInt(7));
                dirEntry.setCtime(cursor1.getLong(8));
                dirEntry.setFtype(cursor1.getString(9));
                dirEntry.setMtime(cursor1.getLong(11));
                dirEntry.setFootprint(cursor1.getString(12));
                dirEntry.setUsername_from(cursor1.getString(14));
                dirEntry.setUsername_to(cursor1.getString(15));
                dirEntry.setRight(cursor1.getString(16));
                dirEntry.setSopver(cursor1.getInt(17));
                dirEntry.setCreator(cursor1.getString(18));
                dirEntry.setProp0(cursor1.getInt(19));
                dirEntry.setProp1(cursor1.getInt(20));
                dirEntry.setProp2(cursor1.getInt(21));
                dirEntry.setProp3(cursor1.getInt(22));
                dirEntry.setProp4(cursor1.getInt(23));
                dirEntry.setProp5(cursor1.getInt(24));
                dirEntry.setShareParent(cursor1.getString(25));
            }
            // Children are found through shareparent rather than parent, with no username or
            // complete filter, and only this one level is loaded.
            cursor = sqLiteDatabase.query("dir_entry", columns, "shareparent=?"
                    , new String[]{dirEntry.getFileid()}, null, null, null, null);
            Vector<String> folderChildIds, fileChildIds;
            Vector<DirEntry> fileChilds, folderChilds;
            // As in loadAll, a root reporting isComplete() keeps and extends its current child
            // vectors; otherwise fresh empty vectors are installed first.
            if (dirEntry.isComplete()) {
                folderChildIds = dirEntry.getFolderChildIds();
                fileChildIds = dirEntry.getFileChildIds();
                fileChilds = dirEntry.getFileChilds();
                folderChilds = dirEntry.getFolderChilds();
            } else {
                folderChildIds = new Vector<String>();
                fileChildIds = new Vector<String>();
                fileChilds = new Vector<DirEntry>();
                folderChilds = new Vector<DirEntry>();
                dirEntry.setFileChildIds(fileChildIds);
                dirEntry.setFolderChildIds(folderChildIds);
                dirEntry.setFileChilds(fileChilds);
                dirEntry.setFolderChilds(folderChilds);
            }
            DirEntry childDirEntry;
            while (cursor.moveToNext()) {
                childDirEntry = cacheDataManager.getDirEntry(cursor.getString(6));//1-是否为空
                if (childDirEntry == null) {
                    childDirEntry = new DirEntry();
                    childDirEntry.setFileid(cursor.getString(6));
                    childDirEntry.setFname(cursor.getString(10));
                    childDirEntry.setFtype(cursor.getString(9));
                    cacheDataManager.putDirEntry(childDirEntry);
                    childDirEntry.setUserId(cursor.getString(0));
                    childDirEntry.setFsha(cursor.getString(1));
                    childDirEntry.setOpver(cursor.getLong(2));
                    childDirEntry.setParent(cursor.getString(3));
                    childDirEntry.setFsize(cursor.getLong(4));
                    childDirEntry.setFver(cursor.getInt(5));
                    childDirEntry.setFileid(cursor.getString(6));
                    childDirEntry.setProp(cursor.getInt(7));
                    childDirEntry.setCtime(cursor.getLong(8));
                    childDirEntry.setFtype(cursor.getString(9));
                    childDirEntry.setMtime(cursor.getLong(11));
                    childDirEntry.setFootprint(cursor.getString(12));
                    childDirEntry.setUsername_from(cursor.getString(14));
                    childDirEntry.setUsername_to(cursor.getString(15));
                    childDirEntry.setRight(cursor.getString(16));
                    childDirEntry.setSopver(cursor.getInt(17));
                    childDirEntry.setCreator(cursor.getString(18));
                    childDirEntry.setProp0(cursor.getInt(19));
                    childDirEntry.setProp1(cursor.getInt(20));
                    childDirEntry.setProp2(cursor.getInt(21));
                    childDirEntry.setProp3(cursor.getInt(22));
                    childDirEntry.setProp4(cursor.getInt(23));
                    childDirEntry.setProp5(cursor.getInt(24));
                }
                // This runs for cached and new children alike, so every child found here ends with
                // shareParent equal to the root's fileid (o_0), replacing whatever the cached
                // entry held.
                childDirEntry.setShareParent(dirEntry.getFileid());
                if ("file".equals(childDirEntry.getFtype())
                        || "delfile".equals(childDirEntry.getFtype())) {
                    fileChildIds.add(childDirEntry.getFileid());
                    fileChilds.add(childDirEntry);
                } else if ("folder".equals(childDirEntry.getFtype())
                        || "delfolder".equals(childDirEntry.getFtype())) {
                    folderChildIds.add(childDirEntry.getFileid());
                    folderChilds.add(childDirEntry);
                }
            }
            cursor.close();
        }
        cursor1.close();
        closeDataBase();
    }

    /**
     * Closes whichever database the last open call stored in sqLiteDatabase. Calling it before any
     * method has opened one throws a NullPointerException, because the field starts as null.
     */
    public void closeDataBase() {
        sqLiteDatabase.close();
    }

    /**
     * Maps one DirEntry to a dir_entry row using the names in columns. username comes from the
     * current Account, and complete is 1 when isComplete() is true and 0 otherwise. For example,
     * an entry reporting false is stored with complete = 0 and is never picked as a parent or root
     * by the load queries, which require complete = 1.
     */
    public ContentValues WrapContentValues(DirEntry dirEntry) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("username", Account.getInstances().getUser().getUsername());
        contentValues.put("fsha", dirEntry.getFsha());
        contentValues.put("opver", dirEntry.getOpver());
        contentValues.put("parent", dirEntry.getParent());
        contentValues.put("fsize", dirEntry.getFsize());
        contentValues.put("fver", dirEntry.getFver());
        contentValues.put("fileid", dirEntry.getFileid());
        contentValues.put("prop", dirEntry.getProp());
        contentValues.put("ctime", dirEntry.getCtime());
        contentValues.put("ftype", dirEntry.getFtype());
        contentValues.put("fname", dirEntry.getFname());
        contentValues.put("mtime", dirEntry.getMtime());
        contentValues.put("footprint", dirEntry.getFootprint());
        //共享相关信息
        contentValues.put("username_from", dirEntry.getUsername_from());
        contentValues.put("username_to", dirEntry.getUsername_to());
        contentValues.put("right", dirEntry.getRight());
        contentValues.put("sopver", dirEntry.getSopver());
        //wk
        contentValues.put("creator", dirEntry.getCreator());
        contentValues.put("prop0", dirEntry.getProp0());
        contentValues.put("prop1", dirEntry.getProp1());
        contentValues.put("prop2", dirEntry.getProp2());
        contentValues.put("prop3", dirEntry.getProp3());
        contentValues.put("prop4", dirEntry.getProp4());
        contentValues.put("prop5", dirEntry.getProp5());
        contentValues.put("shareparent", dirEntry.getShareParent());
        if (dirEntry.isComplete())
            contentValues.put("complete", 1);
        else
            contentValues.put("complete", 0);
        return contentValues;
    }

    /**
     * Deletes every row of dir_entry for all usernames, outside any transaction, and closes the
     * handle directly instead of through closeDataBase.
     */
    @Override
    public void cleanAll() {
        sqLiteDatabase = dataOpenHelperUtil.getWritableDatabase();
        sqLiteDatabase.delete("dir_entry", null, null);
        sqLiteDatabase.close();
    }

}
