/*
 * Checked exception with no message, thrown by checkCanceled once the cancel flag is set.
 */
package com.jalmevia.decode;

public class CanceledException extends Exception {

    private static final long serialVersionUID = 1920409932802951529L;

    public CanceledException() {
    }

}
