/*
 * Checked exception with only a message, caught by the effects around each Slideshow.getBitmap
 * call.
 */
package com.jalmevia.photography.slideshow;

public class NoPhotoFoundException extends Exception {

	public NoPhotoFoundException(String message) {
		super(message);
	}

	private static final long serialVersionUID = -8689299948465823656L;

}
