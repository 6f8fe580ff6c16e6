/*
 * Holds the status code and body text that the HTTP helpers return. The constants mix standard
 * HTTP codes with 103, 104 and 210, which the download code uses as progress, stopped and paused
 * states, and -1 for no result.
 */
package com.elvonia.download2;

public class ApiResult {

	public static int STATUS_UNKNOWN = -1;
	public static int STATUS_OK = 200;
	public static int STATUS_CREATED = 201;
	public static int STATUS_PARTIAL = 206;
	public static int STATUS_PROGRESS = 103;
	public static int STATUS_STOPPED = 104;
	public static int STATUS_PAUSED = 210;
	public static int STATUS_BAD_REQUEST = 400;
	public static int STATUS_NOT_FOUND = 404;
	public static int STATUS_SERVER_ERROR = 500;

	public static String EMPTY_BODY="";

	private int statusCode;
	private String body;

	public ApiResult(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

    public String getBody() {
        return body;
    }


	/**
	 * Used as the default result when nothing was received or a call failed: status -1 with an
	 * empty body.
	 */
	public static ApiResult empty(){
		return new ApiResult(STATUS_UNKNOWN,EMPTY_BODY);
	}
}
