/*
 * Plain holder for one download's progress: file ID, hash, local path, a state code and two long
 * counters, size and length.
 */
package com.velberia.filesystem.bean;

/**
 * 一个文件的下载状态。state: 1 下载中, 2 出错, 3 完成, 4 等待
 */
public class DownloadInfomation {

	private String fileId;

	private String hash;

	private String path;

	/**
	 * Holds one of the codes listed in the class comment; the setter accepts any int without
	 * checking it.
	 */
	private int state;

	private long size;

	private long length;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
