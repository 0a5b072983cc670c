/*
 * Process-wide singleton queue of pending UploadTask objects. Both methods lock the list itself.
 * getUploadTask takes from the tail, so the most recently added task comes out first, and it
 * returns null when nothing is queued.
 */
package com.velberia.filesystem.thread;

import android.util.Log;

import java.util.LinkedList;

public class UploadTaskManager {
	
	private static UploadTaskManager uploadTaskManager = null;
	
	private LinkedList<UploadTask> uploadTasks = new LinkedList<UploadTask>();
	
	private UploadTaskManager() {} 
	
	/**
	 * Lazy creation under the class lock, so concurrent first calls share one instance.
	 */
	public synchronized static UploadTaskManager getInstances() {
		if (uploadTaskManager == null) {
			uploadTaskManager = new UploadTaskManager();
		}
		
		return uploadTaskManager;
	}
	
	public void addUploadTask(UploadTask uploadTask) {
		synchronized (uploadTasks) {
			Log.d("UploadTaskManager", "添加上传任务");
			uploadTasks.addLast(uploadTask);
		}
	}
	
	public UploadTask getUploadTask() {
		synchronized (uploadTasks) {
			if (uploadTasks.size() > 0) {
				return uploadTasks.removeLast();
			}
			return null;
		}
	}

}
