/*
 * Mutable result holder for a request. reset() sets statusCode to -1 and clears the three strings
 * so the object can be reused.
 */
package com.jalmevia.socialnetwork.api;

public class Operation {
	public int statusCode;
	public String content;
	public String errMsg;
	public String errType;
	
	public void reset() {
		statusCode = -1;
		content = null;
		errMsg = null;
		errType = null;
	}
}
