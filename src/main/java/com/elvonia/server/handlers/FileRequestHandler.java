/*
 * Serves a document file for a request path, and when the file is missing and transparent proxying
 * is on, tries to fetch it from the configured static server into the resolved local path. Path
 * resolution and encoding give the local File, and the MIME type from PathResolver decides whether
 * this handler answers at all: no type, or a path containing "localcast", returns null so other
 * handlers can try. Downloads go through HttpUtils when the storage reports ready, and are queued
 * otherwise.
 */
package com.elvonia.server.handlers;

import com.elvonia.app.FileUtils;
import com.elvonia.app.Http;
import com.elvonia.app.LogHolder;
import com.elvonia.app.PathResolver;
import com.elvonia.app.ResponseFactory;
import com.elvonia.app.RouteHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadStorage;
import com.elvonia.http.HttpResponse;
import com.elvonia.http.HttpUtils;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileRequestHandler
  implements RouteHandler
{
  /**
   * Read once when the class loads; isReady decides between downloading now and queueing.
   */
  private static DownloadStorage networkStatus = LogHolder.getInstance().getStorage();

  @Override
  public Http.Response handle(String path, Http.Request request, PathResolver paths) {
    String rPath = paths.resolvePath(request, path);
    String encodedPath = FileUtils.encodePath(rPath);

    File file = FileUtils.resolveDocumentFile(encodedPath);
    String mimeType = paths.getMimeType(path);
    // An existing file with no known type is served as text/plain rather than declined.
    if (((mimeType == null) || (mimeType.length() <= 0)) && (file.exists()))
    {
      mimeType = "text/plain";
    }

    if ((mimeType != null) && (mimeType.length() > 0) && (!path.contains("localcast")))
    {
      if (!file.exists()) {
        AppConfig config = AppConfig.getInstance();
        // Unless transparant_proxy_enable is "true" (any case), a missing file is answered with
        // not found right away.
        if (!config.get("transparant_proxy_enable").equalsIgnoreCase("true")) {
          LogHolder.getInstance().getLogger().error("FileHandler File not available");
          return ResponseFactory.notFoundResponse();
        }
        // The path must contain a match for the "downloadfilelist" config pattern to be fetched at
        // all.
        Pattern progressFilePattern = Pattern.compile(config.get("downloadfilelist"), Pattern.CASE_INSENSITIVE);
        Matcher downloadMatcher = progressFilePattern.matcher(path);
        if (downloadMatcher.find()) {
          String query = null;
          if (request.getQuery() != null) {
            query = request.getQuery();
          }
          Map<String, String> reqHeaders = request.getHeaders();
          if (reqHeaders.containsKey("referer")) {
            String refer = reqHeaders.get("referer");
          }

          // Only paths containing sites, modules or libraries are proxied; other missing files get
          // not found.
          if ((path.contains("sites")) || (path.contains("modules")) || (path.contains("libraries"))) {
            String remotePath = path;
            if (path.contains("sites")) {
              // Keeps the path from its first "/s" onward, so "/x/sites/a.js" becomes
              // "/sites/a.js".
              remotePath = path.substring(path.indexOf("/s"), path.length());
            }

            String encodedDownloadUrl = config.get("staticserver") + remotePath + (query == null ? "" : new StringBuilder().append("?").append(query).toString());
            // The query is appended first, and then spaces in the whole URL become %20.
            encodedDownloadUrl = encodedDownloadUrl.replace(" ", "%20");

            CommonUtils.toSafeUrl(encodedDownloadUrl);
            HttpResponse resp = null;
            if (networkStatus.isReady()) {
              resp = HttpUtils.httpRangeDownload(encodedDownloadUrl, rPath);
            } else {
              // Offline: queue the download; a script gets the content-incomplete page below and
              // anything else not found for now
              CommonUtils.queueFileDownload(encodedDownloadUrl, rPath);
            }
            // A response other than 200 maps 404 to not found and everything else to an internal
            // error.
            if ((resp != null) && (resp.statusCode.intValue() != 200)) {
              if (resp.statusCode.intValue() == 404) {
                LogHolder.getInstance().getLogger().error("FileHandler File not found");
                return ResponseFactory.notFoundResponse();
              }

              LogHolder.getInstance().getLogger().error("FileHandler Download of resource failed");
              return ResponseFactory.internalErrorResponse("Download of resource failed");
            }

            // No response while online is an error. Offline, a .js request gets a script that
            // sends the browser to the contentIncomplete page, and any other request gets not
            // found.
            if (resp == null)
            {
              if (networkStatus.isReady()) {
                return ResponseFactory.internalErrorResponse("Download of resource failed");
              }
              if (encodedDownloadUrl.matches("(.*)(\\.js)")) {
                return ResponseFactory.textResponse(Http.Response.Status.OK, "text/html", "document.location.href = '/app/" + config.get("client_name") + "/platform/html/contentIncomplete.html'");
              }
              return ResponseFactory.notFoundResponse();
            }

          } else {
            return ResponseFactory.notFoundResponse();
          }
        } else {
          return ResponseFactory.notFoundResponse();
        }
      }

      // After a download answering 200, the File resolved at the start is served.
      return ResponseFactory.fileResponse(Http.Response.Status.OK, mimeType, file);
    }

    return null;
  }
}
