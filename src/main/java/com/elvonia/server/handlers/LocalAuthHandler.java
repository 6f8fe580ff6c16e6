/*
 * Guards requests whose path contains neither "localcast" nor "/app/" when the local_auth setting
 * is true: it checks the method and the path with its query through AuthUtils and answers
 * forbidden on failure. Returning null lets the request move on to the next handler.
 */
package com.elvonia.server.handlers;

import com.elvonia.app.Http;
import com.elvonia.app.PathResolver;
import com.elvonia.app.ResponseFactory;
import com.elvonia.app.RouteHandler;
import com.elvonia.auth.AuthUtils;
import com.elvonia.download2.AppConfig;

public class LocalAuthHandler implements RouteHandler {
  private static AppConfig settings = AppConfig.getInstance();

  @Override
  public Http.Response handle(String path, Http.Request request, PathResolver paths) {
    boolean isLocal = !path.contains("localcast") && !path.contains("/app/");
    // Boolean.parseBoolean is true only for "true" in any case, so any other value turns the check
    // off.
    if (isLocal && settings.get("local_auth") != "" && Boolean.parseBoolean(settings.get("local_auth"))) {
      // The checked string includes the query when there is one, e.g. "/doc/a.pdf?t=1".
      String localFile = path + (request.getQuery() == null ? "" : "?" + request.getQuery());
      boolean authCheck = AuthUtils.verifyAuthUrl(request.getMethod().toString(), localFile);
      if (!authCheck) {
        return ResponseFactory.forbiddenResponse("Reading encrypted file failed.");
      }
    }
    return null;
  }
}
