/*
 * Finds files waiting to be downloaded and hands each one to a thread pool as a DownloadTask. Each
 * call to downloadPending reads the pending list from FileManager and skips ids that
 * DownloadTask's shared registry already holds. It marks each remaining id active before
 * submitting it. The pool sizes and keep-alive time are read from AppConfig once, when the object
 * is built. stop shuts the pool down, and after that further submissions fail.
 */
package com.elvonia.download;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.DownloadQueue;
import com.elvonia.download2.FileManager;
import com.elvonia.app.LogHolder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {
	private Object lock = new Object();
	private AppConfig appConfig = AppConfig.getInstance();
	/**
	 * An empty config value falls back to the default: 3 minimum threads, 8 maximum, and a
	 * keep-alive of 10 ms. A non-numeric value makes Integer.parseInt throw while the object is
	 * being built.
	 */
	private int minThreads = appConfig.get("downloadminthread").isEmpty() ? 3 : Integer.parseInt(appConfig.get("downloadminthread"));
	private int maxThreads = appConfig.get("downloadmaxthread").isEmpty() ? 8 : Integer.parseInt(appConfig.get("downloadmaxthread"));
	private int keepAliveTime = appConfig.get("keepalivetime").isEmpty() ? 10 : Integer.parseInt(appConfig.get("keepalivetime"));
	private BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS,
			workQueue);

	public boolean downloadPending() {
		// One scan runs at a time, so two overlapping calls cannot both find the same id inactive
		// and submit it twice.
		synchronized(lock) {
			try {
				Thread.currentThread().setName("BACKGROUND_THREAD");
				JSONArray files = FileManager.getAllFilesToBeDownloaded();
				// Returns false when nothing is pending, or when the sync flag stops the scan. It
				// returns true in every other case, including after an error.
				if (files.length() == 0)
					return false;
				DownloadQueue dq = LogHolder.getInstance().getDownloadQueue();
				// The loop also ends early once the download queue reports it is stopped.
				for (int i = 0; i < files.length() && !dq.isStopped(); ++i) {
					if (AppConstants.SyncFlags.enabled)
						return false;
	
					JSONObject file = (JSONObject) files.get(i);
					String downloadId = file.getString("id");
					String serverUrl = file.getString("server_url");
					String localUrl = file.getString("local_url");

					// The scan pauses for half a second per entry while holding the lock; 10
					// entries take at least 5 seconds.
					Thread.sleep(500);
					if (DownloadTask.isActive(downloadId)) {
						continue;
					}
					// The id is marked before the task is queued, so a later scan skips it even if
					// the task has not started yet. The task removes the mark in its finally
					// block.
					DownloadTask.markActive(downloadId);
					Runnable worker = new DownloadTask(serverUrl, localUrl, downloadId);
					executor.execute(worker);
				}
				return true;
			} catch (Exception e) {
				// A rejected submission after stop, bad JSON or an interrupted sleep all land here
				// and are only logged.
				LogHolder.getInstance().getLogger().error(" CLASSNAME : Download file task " + e.getMessage());
			}
			return true;
		}
	}

	public void stop() {
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
	}
}
