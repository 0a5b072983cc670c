/*
 * Polling loop that moves request tasks from RequestTaskManager into a one-thread pool and sleeps
 * 100 ms whenever the queue is empty. setStop ends the loop, and the pool is then shut down but
 * still runs the tasks it already accepted.
 */
package com.velberia.filesystem.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从请求队列中取出任务并执行的线程。任务逐个执行，先后次序即队列给出的次序
 */
public class RequestTaskManagerThread implements Runnable {

	private final int POOL_SIZE = 1;

	private final int SLEEP_TIME = 100;

	/**
	 * volatile so the loop sees a setStop call made from another thread.
	 */
	private volatile boolean isStop = false;

	private ExecutorService pool;

	private RequestTaskManager requestTaskManager;

	public RequestTaskManagerThread() {
		requestTaskManager = RequestTaskManager.getInstances();
		pool = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public void run() {
		while (!isStop) {
			RequestTask t = requestTaskManager.getRequestTask();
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
		pool.shutdown();
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
