/*
 * Serves local .mp4 files. A matching URI is resolved through the PathResolver, encoded and mapped
 * to a document file. A regular file is returned with its MIME type, a missing one gets a
 * not-found response, any exception gives an internal-error response, and any other URI returns
 * null.
 */
package com.elvonia.handlers;

import com.elvonia.download2.Logger;
import com.elvonia.app.FileUtils;
import com.elvonia.app.Http;
import com.elvonia.app.LogHolder;
import com.elvonia.app.PathResolver;
import com.elvonia.app.ResponseFactory;
import com.elvonia.app.RouteHandler;

import java.io.File;

public class MediaFileHandler implements RouteHandler {

	private static Logger logger = LogHolder.getInstance().getLogger();

	@Override
	public Http.Response handle(String uri, Http.Request session, PathResolver resolver) {
		try {
			// The whole URI must end in lowercase .mp4, so "/v/a.mp4" matches and "/v/a.MP4" does
			// not.
			if (uri.matches("(.*)(\\.mp4)")) {
				String newUri = FileUtils.encodePath(resolver.resolvePath(session, uri));
				String requestMapping = resolver.getMimeType(uri);
				File file = FileUtils.resolveDocumentFile(newUri);
				if (file.isFile()) {
					logger.info("Media File serving path = " + newUri);
					return ResponseFactory.fileResponse(Http.Response.Status.OK, requestMapping, file);
				}
				return ResponseFactory.notFoundResponse();
			}
		} catch (Exception e) {
			logger.error(" MediaFileHandler Exception " + e.getMessage());
			return ResponseFactory.internalErrorResponse("Failed to get media file");
		}

		// Non-.mp4 URIs are left unanswered by this handler.
		return null;
	}

}
