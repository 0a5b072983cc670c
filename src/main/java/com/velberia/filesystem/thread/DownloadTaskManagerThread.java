package com.velberia.filesystem.thread;

import com.velberia.filesystem.core.DownloadCacheDataManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理下载任务队列的用户读取任务列表的线程
 *
 */
public class DownloadTaskManagerThread implements Runnable{
	
	private final int POOL_SIZE = 5;
	private final int SLEEP_TIME = 1000;
	private volatile boolean isStop = false;	
	
	private DownloadCacheDataManager downloadCacheDataManager;
	private ExecutorService pool;
	private DownloadTaskManager downloadTaskManager ;

	
	/**
	 * Keeps taking DownloadTasks from DownloadTaskManager and runs them on a fixed pool of five
	 * threads. When the queue is empty, it re-queues every fileId that DownloadCacheDataManager
	 * lists as an error download, as a fresh task, then sleeps one second. setStop(true) ends the
	 * loop after the current pass and shuts the pool down.
	 */
	public DownloadTaskManagerThread() {
		downloadTaskManager = DownloadTaskManager.getInstances();
		pool = Executors.newFixedThreadPool(POOL_SIZE);
		downloadCacheDataManager = DownloadCacheDataManager.getInstances();
	}

	public void run() {
		// isStop is volatile so that a setStop call from another thread is seen here.
		while (!isStop) {
			DownloadTask t = downloadTaskManager.getDownloadTask();
			if (t != null) {
				pool.execute(t);
			} else {
				try {
					List<String> errorDownload= downloadCacheDataManager.getErrorDownload();
					int errorSize = errorDownload.size();
					for(int i = 0 ; i<errorSize;i++){
						// A new task runs the constructor again, which re-reads the paths and
						// resets the state if the hash changed.
						DownloadTask task = new DownloadTask(errorDownload.get(i));
						downloadTaskManager.addDownloadTask(task);
					}
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if(isStop){
			// shutdown() accepts no new tasks but lets tasks already submitted finish.
			pool.shutdown();
		}
	}
	
	public void setStop(boolean isStop){
		this.isStop = isStop;
	}
}
