/*
 * Holds one node of a file-system tree, either a file or a folder, as a serializable bean. It
 * keeps identity, name, parent link, checksum, size, versions, times and a set of integer
 * properties. Share fields record which users a shared entry passes between and its rights.
 * Children are held twice: as id vectors and as vectors of loaded child entries. isComplete tells
 * whether both loaded-child vectors have been set. Callers record the outcome of an upward commit
 * in status.
 */
package com.velberia.filesystem.bean;

import java.io.Serializable;
import java.util.Vector;

public class DirEntry implements Serializable {
	/**
	 * Fixed at 1L so that entries serialized earlier still deserialize; changing it makes Java
	 * serialization reject older streams with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values for the status field; a new entry starts at STATUS_FAIL until a caller sets
	 * STATUS_OK.
	 */
	public static final int STATUS_FAIL = 0;// 新建失败
	public static final int STATUS_OK = 1;// 新建成功

	/**
	 * Plain string constants; nothing in this class compares ftype against them, so callers decide
	 * where each applies.
	 */
	public static final String FOLDER_TYPE = "folder";
	public static final String FILE_TYPE = "file";
	public static final String DEL_FOLDER_TYPE = "delfolder";
	public static final String DEL_FILE_TYPE = "delfile";

	private String fileid;

	private String ftype;

	private String fname;

	private String parent;

	private String footprint;

	private String fsha;

	private long fsize;

	private long opver;

	private long mtime;

	private int fver;

	private long ctime;

	private int prop;

	private String userid;
	
	private int prop0;
	private int prop1;
	private int prop2;
	private int prop3;
	private int prop4;
	private int prop5;
	
	private String creator;

	/**
	 * The id vectors and the loaded-entry vectors are set independently, and nothing here keeps
	 * them in step. Setters store the Vector reference they are given and getters return it, so a
	 * caller that adds to a returned Vector changes this entry's children directly.
	 */
	private Vector<String> folderChildIds;

	private Vector<String> fileChildIds;
	
	/**
	 * DirEntry is Serializable and these vectors hold DirEntry objects, so serializing an entry
	 * whose child vectors are filled writes the whole loaded subtree with it.
	 */
	private Vector<DirEntry> folderChilds;

	private Vector<DirEntry> fileChilds;
	
	    private String username_from;
	    private String username_to;
	    private String right;
	    private long sopver;
	    private String shareParent;
	    /**
	     * Defaults to false, so an entry counts as shared only after setShare(true).
	     */
	    private boolean isShare = false;
	    private String groupid;
	    private String entid;
private boolean flag = false ;
	/** 向上更新提交状态 0：失败 1：成功 */
	private int status = STATUS_FAIL;
	public synchronized void setFlag(boolean flag) {
		this.flag = flag;
	}
	public boolean getFlag() {
		return flag;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	public String getUserId() {
		return userid;
	}
	public void setUserId(String Userid) {
		this.userid = Userid;
	}

	public String getFsha() {
		return fsha;
	}
 
	public void setFsha(String fsha) {
		this.fsha = fsha;
	}

	public long getOpver() {
		return opver;
	}

	public void setOpver(long opver) {
		this.opver = opver;
	}

	public long getFsize() {
		return fsize;
	}

	public void setFsize(long fsize) {
		this.fsize = fsize;
	}

	public int getFver() {
		return fver;
	}

	public void setFver(int fver) {
		this.fver = fver;
	}

	public int getProp() {
		return prop;
	}

	public void setProp(int prop) {
		this.prop = prop;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getFtype() {
		return ftype;
	}

	public void setFtype(String ftype) {
		this.ftype = ftype;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	public String getFootprint() {
		return footprint;
	}

	public void setFootprint(String footprint) {
		this.footprint = footprint;
	}

	public Vector<String> getFolderChildIds() {
		return folderChildIds;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public Vector<DirEntry> getFolderChilds() {
		return folderChilds;
	}

	public Vector<String> getFileChildIds() {
		return fileChildIds;
	}

	public void setFileChildIds(Vector<String> fileChildIds) {
		this.fileChildIds = fileChildIds;
	}

	public Vector<DirEntry> getFileChilds() {
		return fileChilds;
	}

	public void setFileChilds(Vector<DirEntry> fileChilds) {
		this.fileChilds = fileChilds;
	}

	public void setFolderChildIds(Vector<String> folderChildIds) {
		this.folderChildIds = folderChildIds;
	}
	
	public void setFolderChilds(Vector<DirEntry> folderChilds) {
		this.folderChilds = folderChilds;
	}
	
	/**
	 * True only when both loaded-child vectors are non-null. An empty but non-null Vector counts
	 * as complete, so a folder with no children reports true; a folder with either vector still
	 * null reports false.
	 */
	public boolean isComplete() {
		return getFileChilds() != null && getFolderChilds() != null;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public int getProp0() {
		return prop0;
	}

	public void setProp0(int prop0) {
		this.prop0 = prop0;
	}

	public int getProp1() {
		return prop1;
	}

	public void setProp1(int prop1) {
		this.prop1 = prop1;
	}

	public int getProp2() {
		return prop2;
	}

	public void setProp2(int prop2) {
		this.prop2 = prop2;
	}

	public int getProp3() {
		return prop3;
	}

	public void setProp3(int prop3) {
		this.prop3 = prop3;
	}

	public int getProp4() {
		return prop4;
	}

	public void setProp4(int prop4) {
		this.prop4 = prop4;
	}

	public int getProp5() {
		return prop5;
	}

	public void setProp5(int prop5) {
		this.prop5 = prop5;
	}
	
	

	
	public String getUsername_from() {
		return username_from;
	}

	public void setUsername_from(String username_from) {
		this.username_from = username_from;
	}

	public String getUsername_to() {
		return username_to;
	}

	public void setUsername_to(String username_to) {
		this.username_to = username_to;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	public long getSopver() {
		return sopver;
	}

	public void setSopver(long sopver) {
		this.sopver = sopver;
	}

	public String getShareParent() {
		return shareParent;
	}

	public void setShareParent(String shareParent) {
		this.shareParent = shareParent;
	}
	
	
	
	
	/**
	 * Static accessor that returns the fixed serialization id, 1L.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public boolean isShare() {
		return isShare;
	}

	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}
	
	
	public void setGroupId(String groupid) {
		this.groupid = groupid;
	}
	public String getGroupId() {
		return groupid;
	}
	public void setEntId(String id) {
		this.entid = id;
	}
	public String getEntId() {
		return entid;
	}
}
