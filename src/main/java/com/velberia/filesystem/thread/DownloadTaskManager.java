/*
 * Process-wide FIFO of pending downloads, guarded by one lock on the task list. fileIdSet mirrors
 * the queued IDs: adding skips a file already queued, taking a task frees its ID, and
 * removeDownloadTaskFileId frees an ID without touching the list.
 */
package com.velberia.filesystem.thread;

import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Process-wide queue of pending DownloadTasks; a file already queued is not queued again.
 */
public class DownloadTaskManager {

	private static DownloadTaskManager downloadTaskManager = null;

	private LinkedList<DownloadTask> downloadTasks = new LinkedList<DownloadTask>();

	/**
	 * 已在队列中的文件ID
	 */
	private Set<String> fileIdSet = new HashSet<String>();

	private DownloadTaskManager() {}

	public synchronized static DownloadTaskManager getInstances() {
		if (downloadTaskManager == null) {
			downloadTaskManager = new DownloadTaskManager();
		}
		return downloadTaskManager;
	}

	public void addDownloadTask(DownloadTask downloadTask) {
		synchronized (downloadTasks) {
			// HashSet.add returns false for an ID already present, so a second request for a
			// queued file is dropped.
			if (fileIdSet.add(downloadTask.getFileId())) {
				downloadTasks.addLast(downloadTask);
			}
		}
	}

	/**
	 * Takes the oldest task, or null when the queue is empty.
	 */
	public DownloadTask getDownloadTask() {
		synchronized (downloadTasks) {
			if (downloadTasks.size() > 0) {
				DownloadTask downloadTask = downloadTasks.removeFirst();
				fileIdSet.remove(downloadTask.getFileId());
				return downloadTask;
			}
			return null;
		}
	}

	public void removeDownloadTaskFileId(String fileId) {
		synchronized (downloadTasks) {
			// Only the ID set changes: a task still in the list stays queued, but the same file
			// can then be added a second time.
			fileIdSet.remove(fileId);
		}
	}

	/**
	 * 下载目录，以分隔符结尾
	 */
	public String getDownloadDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "filesystem" + File.separator + "download" + File.separator;
	}
}
