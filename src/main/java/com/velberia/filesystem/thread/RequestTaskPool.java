/*
 * Singleton free list of finished RequestTasks. getRequestTask refills the most recently returned
 * task with new values, or builds a new one when the list is empty. RequestTask.run hands each
 * task back through putRequestTask.
 */
package com.velberia.filesystem.thread;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;

public class RequestTaskPool {

	private LinkedList<RequestTask> requestTasks ;
	private static RequestTaskPool requestTaskPool;
	
	private RequestTaskPool(){
		requestTasks = new LinkedList<RequestTask>();
	};
	
	public synchronized static  RequestTaskPool getInstances(){
		if(requestTaskPool == null){
			requestTaskPool = new RequestTaskPool();
		}
		return requestTaskPool;
	}
	
	public RequestTask getRequestTask(String fileId,Context context,int type, HashMap<String, Object> paramMap){
		RequestTask task = null;
		synchronized (requestTasks) {
			if(requestTasks.size()>0){
				// Refilling happens under the lock, so two callers can never receive the same
				// pooled task.
				task = requestTasks.removeLast();
				task.setFileId(fileId);
				task.setContext(context);
				task.setTaskType(type);
				task.setParamMap(paramMap);
			}
		}
		if(task == null){
			task = new RequestTask(fileId,context,type,paramMap);
		}
		return task;
	}
	
	/**
	 * The list has no size limit; it keeps every task handed back.
	 */
	public void putRequestTask(RequestTask task){
		synchronized (requestTasks) {
			requestTasks.addLast(task);
		}
	}
}
