package com.velberia.filesystem.thread;

import android.util.Log;

import java.util.LinkedList;

/**
 * Process-wide queue of pending UploadTasks.
 */
public class UploadTaskManager {
	
	private static UploadTaskManager uploadTaskMananger = null;
	
	private LinkedList<UploadTask> uploadTasks = new LinkedList<UploadTask>();
	
	private UploadTaskManager() {} 
	
	/**
	 * Lazily created under the class lock.
	 */
	public synchronized static UploadTaskManager getInstances() {
		if (uploadTaskMananger == null) {
			uploadTaskMananger = new UploadTaskManager();
		}
		
		return uploadTaskMananger;
	}
	
	public void addUploadTask(UploadTask uploadTask) {
		// All access to uploadTasks goes through this list's own monitor.
		synchronized (uploadTasks) {
			Log.d("UploadTaskManager", "添加上传任务");
			uploadTasks.addLast(uploadTask);
		}
	}
	
	public UploadTask getUploadTask() {
		synchronized (uploadTasks) {
			if (uploadTasks.size() > 0) {
				// Takes from the tail, so the most recently added task runs first. Returns null
				// when the queue is empty.
				UploadTask uploadTask = uploadTasks.removeLast();
				return uploadTask;
			}
			return null;
		}
	}

}
