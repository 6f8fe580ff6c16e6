package com.elvonia.http;

/**
 * Status code and body of one HTTP exchange as HttpUtils reports it (download2.ApiResult is the app-level twin).
 */
public class HttpResponse {
    public Integer statusCode;
    public String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
