/*
 * Downloads one file from a server URL to a local path. It removes the file's FILEDOWNLOAD record
 * when the download succeeds or when the input is invalid. A failed download keeps the record, so
 * a later scan can retry it. The static activeDownloads map is shared with DownloadManager:
 * markActive stores "0", run overwrites that with the worker's thread id, and the finally block
 * removes the entry. pendingDownloadId lets only one download of the default movie image be in
 * progress.
 */
package com.elvonia.download;

import com.elvonia.download2.AppConstants;
import com.elvonia.download2.FileManager;
import com.elvonia.app.LogHolder;

import java.io.File;
import java.util.HashMap;

public class DownloadTask implements Runnable {
	/**
	 * An empty string means no default-image download is pending. The value is set only by run,
	 * for paths containing movie_default.png.
	 */
	private static String pendingDownloadId = "";
	/**
	 * Maps download id to "0" while queued, or to the worker thread's id once the task is running.
	 */
	public static HashMap<String, String> activeDownloads = new HashMap<String, String>();

	private final String serverUrl;
	private final String localPath;
	private final String downloadId;

	public DownloadTask(String url, String path, String id) {
		Thread.currentThread().setName("BACKGROUND_THREAD");
		serverUrl = url;
		localPath = path;
		downloadId = id;
	}

	public static boolean isActive(String id) {
		synchronized (activeDownloads) {
			return activeDownloads.containsKey(id);
		}
	}

	public static void markActive(String id) {
		synchronized (activeDownloads) {
			activeDownloads.put(id, "0");
		}
	}

	@Override
	public void run() {
		try {
			Thread.currentThread().setName("BACKGROUND_THREAD");
			// Only one download of the default movie image may be pending at a time
			if(localPath!=null && localPath.contains("movie_default.png")){
				// The record is dropped without downloading, so this file is never retried.
				if(new File(localPath).exists() || pendingDownloadId.length()>0){
					FileManager.removeFileRecord(downloadId, "FILEDOWNLOAD");
					return;
				}else{
					pendingDownloadId = downloadId;
				}
			}
			synchronized (activeDownloads) {
				activeDownloads.put(downloadId, String.valueOf(Thread.currentThread().getId()));
			}
			// When the sync flag is set, the task returns without touching the record, so the file
			// stays pending for a later scan.
			if (AppConstants.SyncFlags.enabled)
				return;

			if (!serverUrl.contains("http")) {
				LogHolder.getInstance().getLogger().info("file download url " + serverUrl + " is not proper.");
				FileManager.removeFileRecord(downloadId, "FILEDOWNLOAD");
				return;
			}

			// A local path containing the text "null" is rejected, for example "/data/null/a.png".
			if (localPath.contains("null")) {
				LogHolder.getInstance().getLogger().info("file local url " + localPath + " is not proper.");
				FileManager.removeFileRecord(downloadId, "FILEDOWNLOAD");
				return;
			}

			if (FileManager.downloadFile(serverUrl, localPath, downloadId)) {
				LogHolder.getInstance().getLogger().info(serverUrl + " form downloaded successfully");
				FileManager.removeFileRecord(downloadId, "FILEDOWNLOAD");
			}

		} catch (Exception e) {
			LogHolder.getInstance().getLogger().error(" Exception in download service thread " + e.getMessage());
		} finally {
			// This runs on every return path, including the early ones. It clears the pending
			// marker held by this id and the active entry under the same lock.
			synchronized (activeDownloads) {
				if (pendingDownloadId != null && pendingDownloadId.equals(downloadId))
					pendingDownloadId = "";

				activeDownloads.remove(downloadId);
			}
		}
	}

}
