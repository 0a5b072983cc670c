/*
 * Singleton queue of pending RequestTasks that drops duplicates, keyed as fileId + ">>>" +
 * taskType, for example "f_3>>>3". UI requests join the tail and system requests the head, while
 * getRequestTask takes from the tail. So the newest UI request runs first, and system requests
 * wait behind every queued UI request. A key stays registered from enqueue until its task is
 * taken, so an identical request added in between is discarded.
 */
package com.velberia.filesystem.thread;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class RequestTaskManager {
	/**
	 * 添加到请求队列的任务
	 */
	private LinkedList<RequestTask> requestTasks ;
	/**
	 * 任务标识(fileId>>>taskType)的集合
	 */
	private Set<String> taskIdSet ;
	/**
	 * 请求任务的管理类
	 */
	private static RequestTaskManager requestTaskManager;
	
	private RequestTaskManager(){
		requestTasks = new LinkedList<RequestTask>();
		taskIdSet = new HashSet<String>();
	}
	
	/**
	 * 获取请求任务的管理类实例
	 */
	public synchronized static  RequestTaskManager getInstances(){
		if(requestTaskManager == null){
			requestTaskManager = new RequestTaskManager();
		}
		return requestTaskManager;
	}
	
	public void addUIRequest(RequestTask task){
		// isTaskRepeat also registers the key, so it must only be called when the task will really
		// be queued.
		boolean repeat = isTaskRepeat(task);
		if(!repeat){
			synchronized (requestTasks) {
				requestTasks.addLast(task);
			}
		}
	}
	
	public void addSystemRequest(RequestTask task){
		boolean repeat = isTaskRepeat(task);
		if(!repeat){
			synchronized (requestTasks) {
				requestTasks.addFirst(task);
			}
		}
	}
	
	/**
	 * 获取请求任务
	 */
	public RequestTask getRequestTask(){
		synchronized (requestTasks) {
			RequestTask task = null;
			if(requestTasks.size()>0){
				// The key is released under both locks, one nested in the other. The add methods
				// never hold both, so the nesting cannot deadlock.
				task = requestTasks.removeLast();
				String taskId = task.getFileId()+">>>"+task.getTaskType();
				synchronized (taskIdSet) {
					taskIdSet.remove(taskId);
				}
			}
			return task;
		}
	}
	
	public boolean isTaskRepeat(RequestTask task){
		synchronized (taskIdSet) {
			String taskId = task.getFileId()+">>>"+task.getTaskType();
			if(taskIdSet.contains(taskId)){
				return true;
			}else{
				taskIdSet.add(taskId);
				return false;
			}
		}
	}
	
	/**
	 * Only keys are cleared; queued tasks stay queued, so a duplicate for this fileId can be added
	 * afterwards.
	 */
	public void removeRequestTaskFileId(String fileId){
		synchronized (taskIdSet) {
			taskIdSet.removeIf(taskId -> taskId.startsWith(fileId+">>>"));
		}
	}
}
