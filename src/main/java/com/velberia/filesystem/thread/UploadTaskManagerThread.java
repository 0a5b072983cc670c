/*
 * The same polling loop as for requests, but it feeds a two-thread pool, so up to two uploads run
 * at once, and it waits one second between empty polls.
 */
package com.velberia.filesystem.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从上传队列中取出任务并执行的线程
 */
public class UploadTaskManagerThread implements Runnable {

	private final int POOL_SIZE = 2;

	private final int SLEEP_TIME = 1000;

	private volatile boolean isStop = false;

	private ExecutorService pool;

	private UploadTaskManager uploadTaskManager;

	public UploadTaskManagerThread() {
		uploadTaskManager = UploadTaskManager.getInstances();
		pool = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public void run() {
		while (!isStop) {
			UploadTask t = uploadTaskManager.getUploadTask();
			if (t != null) {
				pool.execute(t);
			} else {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// shutdown lets uploads already handed to the pool finish and does not interrupt them.
		pool.shutdown();
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
