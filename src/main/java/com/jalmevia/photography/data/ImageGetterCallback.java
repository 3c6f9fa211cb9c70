/*
 * Receives each loaded image with its indexes and rotation, completion with a cancel flag, and
 * picks the full-image size from the screen dimensions.
 */
package com.jalmevia.photography.data;

import com.jalmevia.decode.Media;

public interface ImageGetterCallback {
	public void imageLoaded(int loadIndex, int index, Media media, int rotation);
	public void completed(boolean cancel);
	public int fullImageSizeToUse(int screenWidth, int screenHeight);
}
