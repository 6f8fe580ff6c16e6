package com.elvonia.platform;

import com.elvonia.app.LogHolder;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.FileManager;

import org.a.b;
import org.a.c;

public class FileDownloader {

	private static String logTag = "PlatformUtil";
	private int mode = 1;

	public void downloadFile(String data) {
		try {
			c args = new c(data);
			String url = "";
			// A server URL not starting with "http" (which also covers "https") gets the APIDOMAIN
			// value prepended and is written back into args.
			if (!args.g("serverurl").startsWith("http")) {
				url = AppConfig.getInstance().get("APIDOMAIN");
				url += args.g("serverurl");
				args.a("serverurl", url);

			}
			if (!args.b("sync")) {
				FileManager.addDownloadFromJson(args);
				CoreBootstrap.getInstance().requestServiceStart();
			}
		} catch (b j) {
			LogHolder.getLogger().getLog()
					.error(logTag + " downloadFile " + j.getLocalizedMessage());
		}
	}
}
