/*
 * Serves files packed in the app's assets to the local web server for URLs containing "/app/", and
 * returns null for any other URL. The prefix is stripped and paths with a ".." segment are
 * rejected. The asset is then streamed as is, or, when the config flag isappencrypted is "true"
 * and the path names an html, css or js file, through a decrypting stream sized from a companion
 * length file. Any exception, including a rejected path, becomes an internal-error response.
 */
package com.elvonia.core.assets;

import com.elvonia.core.CoreApplication;
import com.elvonia.crypto.CipherFileInputStream;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Logger;
import com.elvonia.app.FileUtils;
import com.elvonia.app.Http;
import com.elvonia.app.LogHolder;
import com.elvonia.app.PathResolver;
import com.elvonia.app.ResponseFactory;
import com.elvonia.app.RouteHandler;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class AssetRequestHandler implements RouteHandler
{
	private static Logger logger = LogHolder.getLogger().logger();
	private static AppConfig settings = AppConfig.getInstance();
	@Override
	public Http.Response handle( String url, Http.Request request, PathResolver pathResolver)
	{
		try
		{
			if (! url.contains("/app/"))
				return null;

			// The MIME type is looked up from the full URL, before the "/app/" prefix is removed.
			String mimeType = pathResolver.getMimeType(url);

			if (url.contains("/app/"))
			{
				// Every "/app/" is removed, so "/app/js/main.js" becomes "js/main.js", a path
				// relative to the assets root.
				url = url.replace("/app/","");

				// Throwing sends a rejected path to the catch block, so it gets the error response
				// rather than null.
				if (!isAssetRelativePath(url))
					throw new FileNotFoundException(url);

				// The checks are substring matches anywhere in the path, not only on the
				// extension.
				if ( (url.contains(".html") || url.contains(".css") || url.contains(".js"))
						&& AppConfig.getInstance().get("isappencrypted").equalsIgnoreCase("true"))
				{
					// encrypted assets come with a ".len" companion file holding the content length
					String len_str = FileUtils.readToString(CoreApplication.getAppContext().getAssets().open(url + ".len"));
					// Line breaks are stripped so that content such as "2048\n" parses as 2048.
					len_str = len_str.replace("\n", "").replace("\r","");
					int content_length = Integer.valueOf(len_str);

					InputStream iStream = CoreApplication.getAppContext().getAssets().open(url);

					// The "app" keys are loaded before the decrypting stream is built over the raw
					// asset.
					CryptoUtils.loadKeys("app");

					CipherFileInputStream crStream = new CipherFileInputStream(iStream,content_length);
					return ResponseFactory.streamResponse(Http.Response.Status.OK, mimeType, crStream);
				}
				else
				{
					InputStream iStream = CoreApplication.getAppContext().getAssets().open(url);
					return ResponseFactory.streamResponse(Http.Response.Status.OK, mimeType, iStream);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ResponseFactory.internalErrorResponse("Failed to extract source files from assets");
		}

		return null;
	}

	private static boolean isAssetRelativePath(String assetPath)
	{
		// The path splits on both / and \, so "css/../x" yields the segments css, .. and x and is
		// rejected. "a..b" passes, because only a whole segment equal to ".." counts.
		for (String segment : assetPath.split("[/\\\\]"))
		{
			if (segment.equals(".."))
				return false;
		}
		return true;
	}

}
