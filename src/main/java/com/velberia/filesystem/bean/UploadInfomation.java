/*
 * Plain holder for one upload's progress, keyed by sha1: path, display name, a state code and two
 * long counters, size and length.
 */
package com.velberia.filesystem.bean;

/**
 * 一个文件的上传状态，以文件的sha1为键。state: 2 出错, 3 完成, 4 上传中
 */
public class UploadInfomation {

	private String sha1;

	private String path;

	private String fileName;

	/**
	 * Holds one of the codes listed in the class comment; no value is checked when it is set.
	 */
	private int state;

	private long size;

	private long length;

	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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
