/*
 * Answers content API requests by matching the URI against path patterns built from AppConfig's
 * OBJECT_* names. Parameters come from the query string or, for POST, from after the body is
 * parsed. Most routes return text from ObjectHandler, PeerSync or DownloadList as a 200 text/html
 * response. /api/downloadcontent instead streams a local file, or returns an error when there is
 * no file. URIs that match no route, empty parameters and any exception all yield null.
 */
package com.elvonia.handlers;

import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadList;
import com.elvonia.app.Http;
import com.elvonia.app.PathResolver;
import com.elvonia.app.ResponseFactory;
import com.elvonia.app.RouteHandler;
import com.elvonia.peersync.PeerSync;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

public class ContentApiHandler implements RouteHandler {
	AppConfig appConfig = AppConfig.getInstance();

	@Override
	public Http.Response handle(String uri, Http.Request session, PathResolver pathResolver) {
		try {
			String postReqStr = null;
			if (session.getQueryParameterString() != null) {
				postReqStr = session.getQueryParameterString();
			}
			// For POST the body is parsed first and the query string is read again afterwards. The
			// parameters therefore reflect the state after parsing.
			if (Http.Method.POST.equals(session.getMethod())) {
				HashMap<String, String> files = new HashMap<String, String>();
				session.parseBody(files);
				postReqStr = session.getQueryParameterString();
			}
			// A null string also yields null, because it throws here and the exception falls into
			// the empty catch.
			if (postReqStr.length() <= 0) {
				return null;
			}
			// The parameter string is decoded as UTF-8 and then split into a name-value map. nid
			// becomes the object id that most routes use.
			HashMap<String, String> params = CommonUtils.parseQueryString(URLDecoder.decode(postReqStr, "UTF8"));
			PeerSync peerSync = new PeerSync();
			String id = params.get("nid");
			String res = "";
			// Routes are tested with contains in this order, and the first match wins. For
			// example, if OBJECT_CATEGORY were "category", then "/api/getcategoryfromid" would
			// return that object's content property.
			if (uri.contains("getmodifiedobjectbytype")) {
				res = peerSync.getModifiedObject(params.get("type"));
			} else if (uri.contains("/api/getfolderfromid")) {
				// folder lookups answer with an empty result
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_CATEGORY") + "fromid")) {
				String typ = AppConfig.getInstance().get("OBJECT_CATEGORY");
				res = ObjectHandler.getObjectProperty(typ, id, "content");
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_COURSE") + "fromid")) {
				String typ = AppConfig.getInstance().get("OBJECT_COURSE");
				res = ObjectHandler.getObjectProperty(typ, id, "content");
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_CHAPTER") + "fromid")) {
				String typ = AppConfig.getInstance().get("OBJECT_CHAPTER");
				res = ObjectHandler.getObjectProperty(typ, id, "content");
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_VIDEO") + "fromid")) {
				String typ = AppConfig.getInstance().get("OBJECT_VIDEO");
				res = ObjectHandler.getObjectProperty(typ, id, "content");
			} else if (uri.contains("/api/getall" + AppConfig.getInstance().get("OBJECT_CATEGORIES"))) {
				// Lists every object of the categories type in the group named by groupid.
				String groupId = params.get("groupid");
				res = ObjectHandler.getObjectsInGroup(AppConfig.getInstance().get("OBJECT_CATEGORIES"), groupId);
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_COURSE") + "sfor"
					+ AppConfig.getInstance().get("OBJECT_CATEGORIES"))) {
				String groups = params.get("groups");
				// With groups given, a one-element JSON relation array ties the group ids to the
				// course type and is passed to getObjects. Without groups, only local objects are
				// listed.
				if (groups.length() > 0) {
					String relation = "[{\"object_type\":\"group\",\"object_id\":\" " + groups + "\","
							+ "\"relation_object_type\":\" " + AppConfig.getInstance().get("OBJECT_COURSE") + "\"}]";
					res = peerSync.getObjects(AppConfig.getInstance().get("OBJECT_CATEGORIES"), id,
							AppConfig.getInstance().get("OBJECT_COURSE"), relation);
				} else {
					res = peerSync.getLocalObjects(AppConfig.getInstance().get("OBJECT_CATEGORIES"), id,
							AppConfig.getInstance().get("OBJECT_COURSE"));
				}
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_CHAPTER") + "sfor"
					+ AppConfig.getInstance().get("OBJECT_COURSE"))) {
				res = peerSync.getLocalObjects(AppConfig.getInstance().get("OBJECT_COURSE"), id,
						AppConfig.getInstance().get("OBJECT_CHAPTER"));
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_VIDEO") + "sfor"
					+ AppConfig.getInstance().get("OBJECT_CHAPTER"))) {
				res = peerSync.getLocalObjects(AppConfig.getInstance().get("OBJECT_CHAPTER"), id,
						AppConfig.getInstance().get("OBJECT_VIDEO"));
			} else if (uri.contains("/api/get" + AppConfig.getInstance().get("OBJECT_BOOK") + "sfor"
					+ AppConfig.getInstance().get("OBJECT_COURSE"))) {
				res = peerSync.getLocalObjects(AppConfig.getInstance().get("OBJECT_COURSE"), id,
						AppConfig.getInstance().get("OBJECT_BOOK"));
			} else if (uri.equals("/api/get" + AppConfig.getInstance().get("OBJECT_SUPPORT_DOCS"))) {
				res = peerSync.getLocalObjects(AppConfig.getInstance().get("OBJECT_CHAPTER"), id,
						AppConfig.getInstance().get("OBJECT_SUPPORT_DOCS"));
			} else if (uri.equals("/api/getlistofcontenttodownload")) {
				res = DownloadList.getContentToDownload().toString();
			} else if (uri.contains("/api/downloadcontent")) {
				File file = peerSync.findLocalFile(id, params.get("type"));
				// The MIME type is taken from the request URI, not from the located file.
				String requestMapping = pathResolver.getMimeType(uri);
				if (file.isFile()) {
					return ResponseFactory.fileResponse(Http.Response.Status.OK, requestMapping, file);
				} else {
					return ResponseFactory.internalErrorResponse("Download of resource failed");
				}
			} else if (uri.contains("/api/getlistoffilestodownload")) {
				res = peerSync.listLocalUrls(params.get("path"));
			} else {
				return null;
			}
			// Every text route shares this reply, including the folder route, which sends an empty
			// body.
			return ResponseFactory.textResponse(Http.Response.Status.OK, "text/html", res);
		} catch (Exception e) {

		}
		// Reached only after an exception, which is dropped without logging.
		return null;
	}
}
