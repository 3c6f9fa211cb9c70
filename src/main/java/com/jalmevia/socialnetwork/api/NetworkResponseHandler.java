/*
 * Callback that receives a response InputStream together with an int count.
 */
package com.jalmevia.socialnetwork.api;

import java.io.InputStream;

public interface NetworkResponseHandler {
	void onHandleResponse(InputStream inputStream, int streamAvailable);
}
