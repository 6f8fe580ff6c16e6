/*
 * Turns a JSON download request into a queued download: a serverurl not starting with "http" gets
 * APIDOMAIN prefixed, and when sync is false FileManager queues it and CoreBootstrap is asked to
 * start its service.
 */
package com.elvonia.platform;

import com.elvonia.app.LogHolder;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader {

	private static String logTag = "PlatformUtil";
	private int mode = 1;

	public void downloadFile(String data) {
		try {
			// A missing serverurl or sync key is logged and drops the request.
			JSONObject args = new JSONObject(data);
			String url = "";
			if (!args.getString("serverurl").startsWith("http")) {
				url = AppConfig.getInstance().get("APIDOMAIN");
				url += args.getString("serverurl");
				args.put("serverurl", url);

			}
			if (!args.getBoolean("sync")) {
				FileManager.addDownloadFromJson(args);
				CoreBootstrap.getInstance().requestServiceStart();
			}
		} catch (JSONException j) {
			LogHolder.getLogger().getLog()
					.error(logTag + " downloadFile " + j.getLocalizedMessage());
		}
	}
}
