package com.jalmevia.decode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import android.net.Uri;
import android.os.Environment;

/**
 * Reads the media store's legacy mini-thumbnail cache, DCIM/.thumbnails/.thumbdata3-<hash of the
 * base uri>: one fixed-size record per media id, a valid byte, the magic, the length, then the
 * JPEG bytes. Where the file is gone, as on current devices, every magic is 0.
 */
public class MiniThumbFile {

    private static final int BYTES_PER_MINTHUMB = 10000;
    private static final int HEADER_SIZE = 1 + 8 + 4;
    private static final HashMap<String, MiniThumbFile> sThumbFiles = new HashMap<String, MiniThumbFile>();

    private final File mFile;

    private MiniThumbFile(Uri uri) {
        mFile = new File(Environment.getExternalStorageDirectory(),
                "DCIM/.thumbnails/.thumbdata3-" + uri.hashCode());
    }

    public static synchronized MiniThumbFile instance(Uri uri) {
        MiniThumbFile file = sThumbFiles.get(uri.toString());
        if (file == null) {
            file = new MiniThumbFile(uri);
            sThumbFiles.put(uri.toString(), file);
        }
        return file;
    }

    /** The magic stored for id, or 0 when there is no valid record. */
    public synchronized long getMagic(long id) {
        if (!mFile.exists()) {
            return 0;
        }
        try (RandomAccessFile r = new RandomAccessFile(mFile, "r")) {
            long pos = id * BYTES_PER_MINTHUMB;
            if (pos + HEADER_SIZE > r.length()) {
                return 0;
            }
            r.seek(pos);
            return r.readByte() == 1 ? r.readLong() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Fills data with the record's JPEG bytes; null when there are none or they don't fit. */
    public synchronized byte[] getMiniThumbFromFile(long id, byte[] data) {
        if (!mFile.exists()) {
            return null;
        }
        try (RandomAccessFile r = new RandomAccessFile(mFile, "r")) {
            long pos = id * BYTES_PER_MINTHUMB;
            if (pos + HEADER_SIZE > r.length()) {
                return null;
            }
            r.seek(pos + 1 + 8);
            int length = r.readInt();
            if (length <= 0 || length > data.length || pos + HEADER_SIZE + length > r.length()) {
                return null;
            }
            r.readFully(data, 0, length);
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
