/*
 * Loads the native fatutil library when the class loads and exposes its getVolumeId for a file
 * path.
 */
package com.jalmevia.util;

public class FatVolumeIdUtils {

    static {
        System.loadLibrary("fatutil");
    }

    public static native int getVolumeId(String filePath);

}
