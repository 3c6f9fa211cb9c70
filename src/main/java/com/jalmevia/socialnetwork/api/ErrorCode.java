/*
 * Integer error codes for the social network API. 0 means success, small positive values name
 * specific failures, 401 and 403 match the HTTP status codes Unauthorized and Forbidden, and -1
 * means unknown, the same value Operation.reset() puts in statusCode.
 */
package com.jalmevia.socialnetwork.api;

public class ErrorCode {

	public static final int ERR_SUCCESS = 0;
	public static final int ERR_IO_ERROR = 1;
	public static final int ERR_NO_CONTENT_RESPONSE = 2;
	public static final int ERR_PARSE_JSON_FAIL = 3;
	public static final int ERR_UPLOAD_FILE_NOT_EXIST = 4;
	public static final int ERR_CHANGED_PASSWORD = 5;
	public static final int ERR_APP_NOT_AUTHORIZED = 6;
	public static final int ERR_USER_LOGOUT = 7;
	public static final int ERR_CANNOT_EXTEND_ACCESS_TOKEN = 8;
	public static final int ERR_NO_ALBUMS = 9;
	public static final int ERR_UNAUTHORIZED = 401;
	public static final int ERR_FORBIDDEN = 403;
	public static final int ERR_UNKNOW = -1;
	
}
