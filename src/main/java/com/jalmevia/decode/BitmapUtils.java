/*
 * Decodes images and video frames from file paths, file descriptors, content URIs and EXIF
 * thumbnails into downsampled bitmaps, and wraps many results in Media objects tagged by kind.
 * Many decoders take a two-pass route: a bounds-only decode fills outWidth and outHeight, a sample
 * size is chosen, and the real decode then runs through BitmapFactory when the hidden
 * inNativeAlloc option can be set, or through the native library loaded at class init otherwise.
 * Callers may pass and reuse one Options object: setPreferConfig fills in RGB_565 only when no
 * config is set, and the sampling decoders reset inSampleSize to 1 in a finally block. Shared
 * static state includes the thumbnail size bounds set by setThumbRange and a lock-guarded buffer
 * for stored video mini-thumbs. Out-of-memory errors on many paths are rethrown as
 * DecodeFailException, and RawFileManager writes and reads headerless RGB_565 pixel dumps.
 */
package com.jalmevia.decode;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Used when a caller's Options has no preferred config and as the output config of
     * getKeepRatioBitmap; RGB_565 stores two bytes per pixel and no alpha.
     */
    private static final Config DEFAULT_CONFIG = Config.RGB_565;

    /**
     * Side length of the light-gray placeholder made by getCorruptCandidate; getVideoCacheMedia
     * treats any cached file of exactly this width and height as that placeholder.
     */
    public static final int CORRUPT_VIDEO_THUMB_SIZE = 36;

    /**
     * Minimum side and pixel budget handed to computeInitialSampleSize by getThumbBitmap; 512 *
     * 384 is 196,608 pixels.
     */
    static final int THUMBNAIL_TARGET_SIZE = 320;
    static final int THUMBNAIL_MAX_NUM_PIXELS = 512 * 384;

    /**
     * Mutable, class-wide bounds: an image whose short and long sides both fit under them is
     * decoded at sample size 1 by every computeInitialSampleSize caller, including cropSource.
     */
    static int THUMB_SHORT_SIDE_UPPER_BOUND = 384;
    static int THUMB_LONG_SIDE_UPPER_BOUND = 512;

    /**
     * Widens the thumbnail bounds by 20% on the short side and 6% on the long side, for example
     * 480x800 gives 576 and 848. Orientation is ignored because the bounds compare sorted sides.
     */
    public static void setThumbRange(int width, int height) {
        int shortSide = Math.min(width, height);
        int longSide = Math.max(width, height);
        THUMB_SHORT_SIDE_UPPER_BOUND = (int) (shortSide + shortSide * 0.2);
        THUMB_LONG_SIDE_UPPER_BOUND = (int) (longSide + longSide * 0.06);
    }

    /**
     * Returns null unless getMagic reports a non-zero value for origId and the stored mini
     * thumbnail decodes.
     */
    public static Bitmap getVideoFrameFromMagic(Context context, Uri baseUri, long origId, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        MiniThumbFile thumbFile = MiniThumbFile.instance(baseUri);
        long magic = thumbFile.getMagic(origId);
        if (magic != 0) {
            // The shared buffer is filled and decoded under the same lock, so another thread
            // cannot overwrite it mid-decode; it is created lazily at 10,000 bytes and the whole
            // length is passed to the decoder.
            synchronized (sThumbBufLock) {
                if (sThumbBuf == null) {
                    sThumbBuf = new byte[10000];
                }
                if (thumbFile.getMiniThumbFromFile(origId, sThumbBuf) != null) {
                    bitmap = decodeBytes(sThumbBuf, 0, sThumbBuf.length, opts);
                    if (bitmap == null) {
                        Log.w(TAG, "couldn't decode byte array.");
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Tries ThumbnailUtils first; a NoClassDefFoundError from it switches to the MediaStore micro
     * thumbnail for origId, which is the only path that uses context and origId.
     */
    public static Bitmap getVideoFrameFromFile(Context context, long origId, String dataPath, BitmapFactory.Options opts) {
        Bitmap bitmap;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(dataPath, MediaStore.Video.Thumbnails.MICRO_KIND);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), origId,
                    MediaStore.Video.Thumbnails.MICRO_KIND, opts);
        }
        return bitmap;
    }

    /**
     * Center-crops a square: decodes near target with getProximity, takes the centered short-side
     * square and scales it to target by target in RGB_565. For a 600x400 decode, shortSide is 400,
     * movementX is 300 - 200 = 100 and movementY is 0, so source rect (100,0,500,400) fills the
     * output.
     */
    private static Bitmap getCropCenter(int target, String path, Options opts, boolean exif) throws DecodeFailException {
        Bitmap retBmp = null;
        Bitmap tmpBitmap = null;
        try {
            tmpBitmap = getProximity(target, path, opts, exif);
            if (tmpBitmap == null) {
                return null;
            }
            int width = tmpBitmap.getWidth();
            int height = tmpBitmap.getHeight();
            if (width <= 0 || height <= 0) {
                throw new DecodeFailException("size image " + path + " is " + width + ", height " + height + ", it is invalide");
            }
            int shortSide = Math.min(width, height);
            int tmpBmpCenterX = width / 2;
            int tmpBmpCenterY = height / 2;
            int retBmpCenterX = shortSide / 2;
            int retBmpCenterY = shortSide / 2;
            int movementX = Math.abs(tmpBmpCenterX - retBmpCenterX);
            int movementY = Math.abs(tmpBmpCenterY - retBmpCenterY);
            try {
                retBmp = createBitmap(target, target, Config.RGB_565);
            } catch (OutOfMemoryError e) {
                throw new DecodeFailException("create crop image " + path + " occur out of memory", e);
            }
            Canvas canvas = new Canvas(retBmp);
            try {
                canvas.drawBitmap(tmpBitmap, new Rect(movementX, movementY, movementX + shortSide, movementY + shortSide),
                        new Rect(0, 0, target, target), null);
            } catch (OutOfMemoryError e) {
                throw new DecodeFailException("draw crop image " + path + " occur out of memory", e);
            }
        } finally {
            if (tmpBitmap != null) {
                tmpBitmap.recycle();
            }
        }
        return retBmp;
    }

    /**
     * Rotation runs after sampling, so it works on the smaller bitmap; a null decode stays null
     * because rotate ignores null.
     */
    private static Bitmap getThumbBitmap(FileDescriptor fd, Options opts, int degrees) {
        Bitmap b = getThumbBitmap(fd, opts);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        return b;
    }

    /**
     * A null descriptor still resets inSampleSize so a reused Options object does not keep an old
     * sample size.
     */
    private static Bitmap getThumbBitmap(FileDescriptor fd, Options opts) {
        if (fd == null) {
            if (opts != null) {
                opts.inSampleSize = 1;
            }
            return null;
        }

        Bitmap bitmap = null;
        try {
            if (opts == null) {
                opts = new Options();
            }
            // First pass only reads the header into outWidth and outHeight; the sample size is
            // then chosen from those values before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, opts);
            opts.inSampleSize = computeInitialSampleSize(opts, THUMBNAIL_TARGET_SIZE, THUMBNAIL_MAX_NUM_PIXELS);
            setPreferConfig(opts);
            opts.inJustDecodeBounds = false;
            if (setNativeAlloc(opts)) {
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);
            } else {
                bitmap = decodeFileDescriptor(fd, opts);
            }
        } finally {
            // Resetting here, even when decoding throws, keeps the computed sample size from
            // leaking into the caller's next use of opts.
            if (opts != null) {
                opts.inSampleSize = 1;
            }
        }
        return bitmap;
    }

    private static Bitmap getThumbBitmap(String path, Options opts, int degrees) {
        Bitmap b = getThumbBitmap(path, opts);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        return b;
    }

    /**
     * Rotates about the bitmap's center with filtering; the input is recycled only when a distinct
     * bitmap comes back. On OutOfMemoryError or any other exception the original, unrotated bitmap
     * is returned, so callers cannot tell a failed rotation from success.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                // We have no memory to rotate. Return the original bitmap.
            } catch (Exception e) {

            }
        }

        return b;
    }

    /**
     * Same two-pass thumbnail decode as the descriptor overload, but the final decode always goes
     * through the decodeFile wrapper, which makes its own native-alloc choice.
     */
    public static Bitmap getThumbBitmap(String path, Options opts) {
        if (path == null) {
            if (opts != null) {
                opts.inSampleSize = 1;
            }
            return null;
        }

        Bitmap bitmap = null;
        try {
            if (opts == null) {
                opts = new Options();
            }
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inSampleSize = computeInitialSampleSize(opts, THUMBNAIL_TARGET_SIZE, THUMBNAIL_MAX_NUM_PIXELS);
            setPreferConfig(opts);
            opts.inJustDecodeBounds = false;
            bitmap = decodeFile(path, opts);
        } finally {
            if (opts != null) {
                opts.inSampleSize = 1;
            }
        }

        return bitmap;
    }

    /**
     * Picks an inSampleSize from header sizes. Example with 4000x3000, minSideLength 320 and
     * maxNumOfPixels 196,608: lowerBound is ceil(sqrt(12,000,000 / 196,608)) = ceil(7.81) = 8,
     * upperBound is min(12, 9) = 9, and 9 is returned. With minSideLength -1 and an 8,000,000
     * budget the same image gives lowerBound ceil(1.22) = 2 and upperBound 128, so 2 is returned.
     */
    private static int computeInitialSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        double shortSide = Math.min(w, h);
        double longSide = Math.max(w, h);

        // Images already within the thumbnail bounds skip all scaling, whatever the other
        // arguments ask for.
        if (shortSide <= THUMB_SHORT_SIDE_UPPER_BOUND && longSide <= THUMB_LONG_SIDE_UPPER_BOUND) {
            return 1;
        }

        // -1 disables a limit: no pixel budget makes the lower bound 1, and no minimum side makes
        // the upper bound 128.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Produces a bitmap whose longer side is exactly longSide and whose aspect ratio matches the
     * file. For 4000x3000 and longSide 1000: finalWidth 1000, finalHeight (int)(1000 / 1.333) =
     * 750, sample size 4000 / 1000 = 4, so a roughly 1000x750 decode is redrawn into 1000x750.
     */
    public static Bitmap getKeepRatioBitmap(int longSide, String path, Options opts) throws DecodeFailException {
        Bitmap retBitmap = null;
        try {
            if (opts == null) {
                opts = new Options();
            }
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inJustDecodeBounds = false;
            int width = opts.outWidth;
            int height = opts.outHeight;
            // BitmapFactory reports -1 for the size when the header cannot be read, so an
            // unreadable file returns null instead of throwing.
            if (width == -1 || height == -1) {
                Log.e(TAG, "photo " + path + " widht " + width + ", height " + height);
                return null;
            }

            int finalWidth;
            int finalHeight;

            // A square image takes the else branch and comes out longSide by longSide.
            if (width > height) {
                float ratio = (float) width / (float) height;
                finalWidth = longSide;
                finalHeight = (int) ((float) longSide / ratio);
            } else {
                float ratio = (float) height / (float) width;
                finalHeight = longSide;
                finalWidth = (int) ((float) longSide / ratio);
            }

            int baseSide = width > height ? width : height;

            // Integer division: 3500 / 1000 gives 3, and a file smaller than longSide gives 0,
            // clamped to 1, so small images are decoded at full size and scaled up by the canvas
            // draw.
            float scale = baseSide / longSide;
            if (scale <= 1) {
                scale = 1;
            }

            opts.inSampleSize = (int) scale;

            setPreferConfig(opts);
            Bitmap b = decodeFile(path, opts);

            if (b == null) {
                return null;
            }

            Log.v(TAG, "decode temp resampled bitmap w " + b.getWidth() + ", h " + b.getHeight());
            Log.v(TAG, "desire width " + finalWidth + ", h " + finalHeight);

            // Output is always RGB_565 whatever config the decode used; the filtered, dithered
            // paint smooths the final resize.
            retBitmap = createBitmap(finalWidth, finalHeight, DEFAULT_CONFIG);
            Canvas canvas = new Canvas(retBitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setDither(true);
            canvas.drawBitmap(b, null, new Rect(0, 0, finalWidth, finalHeight), p);

            if (b != null) {
                b.recycle();
            }
        } finally {
            if (opts != null) {
                opts.inSampleSize = 1;
            }
        }

        return retBitmap;
    }

    /**
     * Full-resolution decode with no sampling; only OutOfMemoryError is converted, and a failed
     * decode returns null.
     */
    private static Bitmap getFileBitmap(String path, Options opts) throws DecodeFailException {
        if (opts == null) {
            opts = new Options();
        }

        Bitmap b = null;
        try {
            setPreferConfig(opts);
            b = decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            throw new DecodeFailException("decode image " + path + " occur out of memory", e);
        }

        return b;
    }

    /**
     * Rotation happens after the sampled decode, so for 90 or 270 degrees the returned width and
     * height are swapped relative to the file.
     */
    public static Bitmap getProximity(int target, FileDescriptor fd, Options opts, int degrees) throws DecodeFailException {
        Bitmap b = getProximity(target, fd, opts);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        return b;
    }

    public static Bitmap getProximity(int target, String path, Options opts, int degrees, boolean exif) throws DecodeFailException {
        Bitmap b = getProximity(target, path, opts, exif);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        return b;
    }

    /**
     * Decodes at a sample size of shortSide / target using integer division. For 3000x2000 and
     * target 500, 2000 / 500 = 4 gives about 750x500; a target larger than the short side gives 0,
     * which becomes 1. target must be non-zero, since the division is on ints.
     */
    public static Bitmap getProximity(int target, FileDescriptor fd, Options opts) throws DecodeFailException {
        int width;
        int height;
        Bitmap tmpBitmap = null;
        try {
            if (opts == null) {
                opts = new Options();
            }
            opts.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeFileDescriptor(fd, null, opts);
            } catch (OutOfMemoryError e) {
                throw new DecodeFailException("get size of image " + fd.toString() + " occur out of memory", e);
            }
            width = opts.outWidth;
            height = opts.outHeight;
            opts.inJustDecodeBounds = false;
            setPreferConfig(opts);

            // Checked after inJustDecodeBounds is cleared, so a throw here leaves opts ready for a
            // normal decode.
            if (width <= 0 || height <= 0) {
                throw new DecodeFailException("size image " + fd.toString() + " is " + width + ", height " + height
                        + ", it is invalide");
            }

            int shortSide = Math.min(width, height);
            float scale = shortSide / target;
            if (scale <= 0) {
                scale = 1f;
            }

            opts.inSampleSize = (int) scale;

            try {
                tmpBitmap = decodeFD(fd, opts);
            } catch (OutOfMemoryError e) {
                throw new DecodeFailException("decode image " + fd + " occur out of memory", e);
            }
        } finally {
            if (opts != null) {
                opts.inSampleSize = 1;
            }
        }

        return tmpBitmap;
    }

    /**
     * With isExif set and an embedded EXIF thumbnail present, that thumbnail is scaled instead of
     * decoding the full file; otherwise this takes the same sampled route as the descriptor
     * overload. A null path returns null after resetting inSampleSize.
     */
    public static Bitmap getProximity(int target, String path, Options opts, boolean isExif) throws DecodeFailException {
        int width;
        int height;

        int finalWidth;
        int finalHeight;
        if (path == null) {
            if (opts != null) {
                opts.inSampleSize = 1;
            }
            return null;
        }

        Bitmap tmpBitmap = null;
        try {
            if (opts == null) {
                opts = new Options();
            }

            Bitmap exifBitmap = null;
            if (isExif) {
                try {
                    // Only an IOException from reading EXIF is absorbed here and falls through to
                    // the full decode; a DecodeFailException from getExifThumbnail propagates to
                    // the caller.
                    ExifInterface exif = new ExifInterface(path);
                    if (exif.hasThumbnail()) {
                        exifBitmap = getExifThumbnail(path, opts);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (exifBitmap != null) {
                width = exifBitmap.getWidth();
                height = exifBitmap.getHeight();

                int shortSide = Math.min(width, height);
                // The EXIF thumbnail is shrunk by the same integer factor: a 160x120 thumbnail
                // with target 50 gives 120 / 50 = 2, so 80x60. With target 200 the factor is 0,
                // clamped to 1, and the thumbnail is copied at its own size, so the result can be
                // far below target.
                float scale = shortSide / target;
                if (scale <= 0) {
                    scale = 1f;
                }

                finalWidth = (int) (width / scale);
                finalHeight = (int) (height / scale);

                tmpBitmap = createBitmap(finalWidth, finalHeight, Config.RGB_565);
                Canvas canvas = new Canvas(tmpBitmap);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setDither(true);
                canvas.drawBitmap(exifBitmap, new Rect(0, 0, width, height), new Rect(0, 0, finalWidth, finalHeight), p);
                if (exifBitmap != null) {
                    exifBitmap.recycle();
                }
            } else {
                opts.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeFile(path, opts);
                } catch (OutOfMemoryError e) {
                    throw new DecodeFailException("get size of image " + path + " occur out of memory", e);
                }
                width = opts.outWidth;
                height = opts.outHeight;
                opts.inJustDecodeBounds = false;
                setPreferConfig(opts);

                if (width <= 0 || height <= 0) {
                    throw new DecodeFailException("size image " + path + " is " + width + ", height " + height
                            + ", it is invalide");
                }

                int shortSide = Math.min(width, height);
                float scale = shortSide / target;
                if (scale <= 0) {
                    scale = 1f;
                }

                opts.inSampleSize = (int) scale;

                try {
                    tmpBitmap = decodeFile(path, opts);
                } catch (OutOfMemoryError e) {
                    throw new DecodeFailException("decode image " + path + " occur out of memory", e);
                }
            }
        } finally {
            if (opts != null) {
                opts.inSampleSize = 1;
            }
        }

        return tmpBitmap;
    }

    /**
     * Writes a JPEG at quality 85 and returns the compress result. It never overwrites: an
     * existing file, a null bitmap or an empty path returns false without writing.
     */
    private static boolean storeBitmapToFile(String filePath, Bitmap b) {
        boolean status = false;
        if (b == null || TextUtils.isEmpty(filePath)) {
            return status;
        }
        File cache = new File(filePath);
        if (cache.exists()) {
            return status;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cache);
            status = b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        } catch (Exception e) {
            Log.e(TAG, "compress error", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return status;
    }

    private static Bitmap getExifThumbnail(String path, Options opts, int degrees) throws DecodeFailException {
        Bitmap b = getExifThumbnail(path, opts);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        return b;
    }

    /**
     * Decodes the JPEG bytes embedded in the file's EXIF data; a file with no thumbnail returns
     * null, while read failures and memory exhaustion become DecodeFailException.
     */
    public static Bitmap getExifThumbnail(String path, Options opts) throws DecodeFailException {
        Bitmap bitmap = null;
        try {
            ExifInterface exif = new ExifInterface(path);
            byte[] thumbs = exif.getThumbnail();
            if (thumbs != null && thumbs.length > 0) {
                bitmap = decodeBytes(thumbs, 0, thumbs.length, opts);
            }
        } catch (IOException e) {
            throw new DecodeFailException("decode occor I/O problem", e);
        } catch (OutOfMemoryError oome) {
            throw new DecodeFailException("decode exif thumb out of memory", oome);
        }

        return bitmap;
    }

    /**
     * Sets the inNativeAlloc field through reflection when the running platform has it, and
     * returns true only if the set succeeded. Callers use that result to choose between
     * BitmapFactory and this class's own native decoders; every reflection failure returns false,
     * and stack traces are printed only below API 14.
     */
    private static boolean setNativeAlloc(Options opts) {
        if (opts != null) {
            Class<Options> c = Options.class;
            try {
                Field f = c.getDeclaredField("inNativeAlloc");
                f.setBoolean(opts, true);
                return true;
            } catch (NoSuchFieldException e) {
                if (Build.VERSION.SDK_INT < 14) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                if (Build.VERSION.SDK_INT < 14) {
                    e.printStackTrace();
                }
            } catch (IllegalAccessException e) {
                if (Build.VERSION.SDK_INT < 14) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Leaves a caller-chosen config untouched and fills in only a null one.
     */
    private static void setPreferConfig(Options opts) {
        if (opts != null && opts.inPreferredConfig == null) {
            opts.inPreferredConfig = DEFAULT_CONFIG;
        }
    }

    /**
     * The fallback passes 0 as the native index argument.
     */
    private static Bitmap decodeFile(String path, Options opts) {
        Bitmap b = null;
        if (setNativeAlloc(opts)) {
            b = BitmapFactory.decodeFile(path, opts);
        } else {
            b = decodeFile(path, opts, 0);
        }
        return b;
    }

    private static Bitmap decodeFD(FileDescriptor fd, Options opts) {
        if (setNativeAlloc(opts)) {
            return BitmapFactory.decodeFileDescriptor(fd, null, opts);
        } else {
            return decodeFileDescriptor(fd, opts);
        }
    }

    /**
     * These native decoders come from the library chosen in the static initializer and are the
     * fallback whenever setNativeAlloc returns false.
     */
    private static native Bitmap decodeFileDescriptor(FileDescriptor fd, Options opts);

    private static native Bitmap decodeFile(String path, Options opts, int index);

    private static native void decodeFileDeprecated(String path, Bitmap bitmap, int x, int y, int width, int height);

    private static native Bitmap decodeBytes(byte[] data, int offset, int length, Options opts);

    private static native Bitmap decodeStream(InputStream is, byte[] tmpSpace, Options opts);

    /**
     * Allocates through the native library rather than Bitmap.createBitmap. RGB_565 maps to 0, and
     * any other config, including null, is passed as -1.
     */
    public static Bitmap createBitmap(int width, int height, Config config) {
        int configNum = (config == Config.RGB_565) ? 0 : -1;
        return nativeCreate(width, height, configNum);
    }

    private static native Bitmap nativeCreate(int width, int height, int configNum);

    /**
     * Guards sThumbBuf, which getVideoFrameFromMagic reuses across calls instead of allocating per
     * frame.
     */
    private static final Object sThumbBufLock = new Object();
    private static byte[] sThumbBuf;

    /**
     * Scales croppedRect of source onto a new dstWidth by dstHeight bitmap without filtering;
     * source is left as is and remains the caller's to recycle.
     */
    public static Bitmap cropImage(Bitmap source, Rect croppedRect, int dstWidth, int dstHeight, Config config) {
        Bitmap tmpBitmap = createBitmap(dstWidth, dstHeight, config);
        Canvas c = new Canvas(tmpBitmap);
        c.drawBitmap(source, croppedRect, new Rect(0, 0, dstWidth, dstHeight), null);
        return tmpBitmap;
    }

    /**
     * Builds the same result as Bitmap.createBitmap with a region and matrix, but allocates the
     * target through the native createBitmapIgnoreJavaHeap. ARGB_8888 sources keep that config and
     * all others become RGB_565, passed to the native call as 1 or 0.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        Log.i(TAG, "Java heap is not enough, use ignore java heap way to create bitmap");
        Bitmap bitmap = source;

        int neww = width;
        int newh = height;
        Canvas canvas = new Canvas();
        Rect srcR = new Rect(x, y, x + width, y + height);
        RectF dstR = new RectF(0, 0, width, height);
        Paint paint;

        if (m == null || m.isIdentity()) {
            // An immutable source that is requested whole is returned as is, so the caller must
            // not recycle it as if it were a copy.
            if (!source.isMutable() && x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight()) {
                // Nothing to change, the source itself is the result.
                return source;
            }
            Config config = source.getConfig() == Config.ARGB_8888 ? Config.ARGB_8888 : Config.RGB_565;
            bitmap = createBitmapIgnoreJavaHeap(width, height, config == Config.ARGB_8888 ? 1 : 0);
            paint = null;
            canvas.setBitmap(bitmap);
            canvas.drawBitmap(source, srcR, dstR, paint);
            bitmap.setDensity(source.getDensity());
            return bitmap;

        } else {
            boolean transformed = true;
            // The output is cleared to transparent when the source has alpha or the matrix does
            // not keep rectangles as rectangles, because such transforms leave corners the draw
            // does not cover.
            if (source.hasAlpha() || !m.rectStaysRect()) {
                transformed = true;
            } else {
                transformed = false;
            }

            RectF deviceR = new RectF();
            // The output size is the bounding box of the transformed region: a 200x100 region
            // rotated 90 degrees maps to a 100x200 box, so the new bitmap is 100x200.
            m.mapRect(deviceR, dstR);

            neww = Math.round(deviceR.width());
            newh = Math.round(deviceR.height());

            Config config = source.getConfig() == Config.ARGB_8888 ? Config.ARGB_8888 : Config.RGB_565;
            // Below API 14 the config is passed to the native allocator; from API 14 the
            // two-argument native overload is used without it.
            if (Build.VERSION.SDK_INT < 14) {
                bitmap = createBitmapIgnoreJavaHeap(neww, newh, config == Config.ARGB_8888 ? 1 : 0);
            } else {
                bitmap = createBitmapIgnoreJavaHeap(neww, newh);
            }

            if (transformed) {
                bitmap.eraseColor(0);
            }

            // Shifting by the box's top-left corner moves the transformed content, whose box may
            // start at negative coordinates, onto the new bitmap's origin.
            canvas.translate(-deviceR.left, -deviceR.top);
            canvas.concat(m);

            paint = new Paint();
            paint.setFilterBitmap(filter);
            if (!m.rectStaysRect()) {
                paint.setAntiAlias(true);
            }

            canvas.setBitmap(bitmap);
            canvas.drawBitmap(source, srcR, dstR, paint);
            bitmap.setDensity(source.getDensity());
            return bitmap;
        }
    }

    private static native Bitmap createBitmapIgnoreJavaHeap(int width, int height);

    private static native Bitmap createBitmapIgnoreJavaHeap(int width, int height, int config);

    static {
        Log.v(TAG, "Version " + Build.VERSION.SDK_INT);
        // The native library is chosen by API level: above 15, 14 to 15, or below 14. Because this
        // runs when the class loads, the library is present before any native method of this class
        // can be called.
        if (Build.VERSION.SDK_INT > 15) {
            System.loadLibrary("bitmap_utils_jb");
        } else if (Build.VERSION.SDK_INT >= 14) {
            System.loadLibrary("bitmap_utils_ics");
        } else {
            System.loadLibrary("bitmap_utils_froyo");
        }

        nativeDebug(false);
    }

    private static native void nativeDebug(boolean enable);

    private static native void nativeDrawBitmap(Canvas canvas, Bitmap bm, Rect src, Rect dst);

    private static native Bitmap duplicateBitmap(Bitmap source, Rect src, Rect dst);

    /**
     * Pixel budgets for cropSource; size() is passed as maxNumOfPixels, so a larger type keeps
     * more detail before cropping.
     */
    public enum CropType {
        TYPE_8MP(8000000, "8MP"),
        TYPE_5MP(5000000, "5MP"),
        TYPE_3MP(3000000, "3MP");

        private int numPixels;
        private String mType;

        CropType(int pixels, String type) {
            numPixels = pixels;
            mType = type;
        }

        public int size() {
            return numPixels;
        }

        public String toString() {
            return mType;
        }
    }

    /**
     * Decodes the descriptor within the CropType pixel budget, rotates for exact right angles,
     * scales src down by the sample size, then draws src into dest on a new bitmap of dest's width
     * and height. src is changed in place even when decoding fails and null is returned.
     */
    public static Bitmap cropSource(FileDescriptor fd, Rect src, Rect dest, Config config, CropType type, int degrees) {
        if (src == null || dest == null) {
            return null;
        }

        Options opts = new Options();
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = config;
        // The bounds pass uses the native decoder directly, whatever setNativeAlloc would return.
        decodeFileDescriptor(fd, opts);

        opts.inJustDecodeBounds = false;
        int sampleSize = computeInitialSampleSize(opts, -1, type.size());
        opts.inSampleSize = sampleSize;
        setPreferConfig(opts);
        Bitmap b = null;
        if (setNativeAlloc(opts)) {
            b = BitmapFactory.decodeFileDescriptor(fd, null, opts);
        } else {
            b = decodeFileDescriptor(fd, opts);
        }

        // Angles other than 90, 180 and 270, including negative ones, are ignored here.
        if (degrees == 90 || degrees == 180 || degrees == 270) {
            b = rotate(b, degrees);
        }

        // src is divided after rotation, so it is read against the rotated, sampled bitmap: with
        // sample size 2, (400,200,2400,1800) becomes (200,100,1200,900).
        sampleSize = (sampleSize <= 0) ? 1 : sampleSize;
        src.left = src.left / sampleSize;
        src.right = src.right / sampleSize;
        src.top = src.top / sampleSize;
        src.bottom = src.bottom / sampleSize;

        if (b == null) {
            return null;
        }
        Bitmap tmpBitmap = null;
        Log.v(TAG, type + " source size (" + b.getWidth() + ", " + b.getHeight() + ")");
        int width = dest.width();
        int height = dest.height();
        // Drawing into dest itself means a dest that does not start at (0,0) is shifted and
        // clipped by the output's bounds; a null config falls back to RGB_565.
        tmpBitmap = createBitmap(width, height, (config == null) ? Config.RGB_565 : config);
        Canvas c = new Canvas(tmpBitmap);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setDither(true);
        c.drawBitmap(b, src, dest, p);
        if (b != null) {
            b.recycle();
        }
        return tmpBitmap;
    }

    public static Bitmap decodeFileDescriptor(Context ctx, String pathName, Options opts) {
        Bitmap bitmap = null;
        if (pathName == null) {
            opts.outWidth = 0;
            opts.outHeight = 0;
            return null;
        }
        if (ctx == null) {
            return bitmap;
        }

        try {
            Uri uri = Uri.parse(pathName);
            if (uri != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ParcelFileDescriptor fd = null;
                try {
                    fd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                    if (setNativeAlloc(opts)) {
                        bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                    } else {
                        bitmap = BitmapUtils.decodeFileDescriptor(fd.getFileDescriptor(), opts);
                    }
                } catch (FileNotFoundException e) {
                    return bitmap;
                } finally {
                    // Closing the descriptor after the decode keeps each call from holding an open
                    // file; a close failure is swallowed by the outer catch.
                    if (fd != null) {
                        fd.close();
                    }
                }
            }
        } catch (Exception ignore) {

        }

        return bitmap;
    }

    /**
     * Decodes a file through a stream; a missing or unreadable file is logged and returns null.
     */
    public static Bitmap decodeStream(String path, Options opts) {
        InputStream is = null;
        Bitmap b = null;
        try {
            is = new FileInputStream(path);

            // FileInputStream does not support mark, so the stream is wrapped in a 16 KB buffer
            // before marking.
            if (!is.markSupported()) {
                is = new BufferedInputStream(is, 16 * 1024);
            }

            is.mark(1024);

            byte[] tmpSpace = null;
            if (opts != null) {
                tmpSpace = opts.inTempStorage;
            }
            // Reuses the caller's inTempStorage when present, otherwise allocates a 16 KB scratch
            // array for the native decoder.
            tmpSpace = (tmpSpace == null) ? new byte[16 * 1024] : tmpSpace;
            if (setNativeAlloc(opts)) {
                b = BitmapFactory.decodeStream(is, null, opts);
            } else {
                b = decodeStream(is, tmpSpace, opts);
            }
        } catch (IOException e) {
            Log.e(TAG, "decode stream " + path + " occur exception", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
        return b;
    }

    /**
     * forceReget skips the mini-thumb file and always decodes from the source. Never returns null:
     * a failed decode yields the 36x36 placeholder. The magic path tags the Media TYPE_SYSTEM, the
     * source path TYPE_MINI and the placeholder TYPE_CORRUPT.
     */
    public static Media getVideoFrame(Context context, Uri uri, long origId, String filePath, BitmapFactory.Options opts,
            boolean forceReget) throws DecodeFailException {
        if (opts == null) {
            opts = new BitmapFactory.Options();
        }

        Bitmap b = null;
        Media media = null;
        try {
            // The preferred config is set before either path, so the stored mini-thumb decode uses
            // the same Options as the source decode.
            setPreferConfig(opts);
            if (!forceReget) {
                Bitmap b1 = getVideoFrameFromMagic(context, uri, origId, opts);
                if (b1 != null) {
                    Log.v("DECODE", "decode from magic " + filePath);
                    media = new Media(b1, Media.TYPE_SYSTEM);
                    return media;
                }
            }
            Log.i("DECODE", "decode from source " + filePath);
            b = getVideoFrameFromFile(context, origId, filePath, opts);
            media = (b != null) ? new Media(b, Media.TYPE_MINI) : getCorruptCandidate();
            return media;
        } catch (OutOfMemoryError e) {
            throw new DecodeFailException("decode video " + uri + " occur out of memory", e);
        }
    }

    /**
     * Builds a new 36x36 light-gray RGB_565 bitmap on each call, tagged TYPE_CORRUPT.
     */
    public static Media getCorruptCandidate() {
        Bitmap b = Bitmap.createBitmap(CORRUPT_VIDEO_THUMB_SIZE, CORRUPT_VIDEO_THUMB_SIZE, Config.RGB_565);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.LTGRAY);
        return new Media(b, Media.TYPE_CORRUPT);
    }

    /**
     * Reads only the header first: a cached 36x36 file is answered with a fresh placeholder
     * instead of being decoded, so a saved placeholder keeps its TYPE_CORRUPT tag. A real 36x36
     * image is treated the same way.
     */
    public static Media getVideoCacheMedia(String path, Options opts, int type) throws DecodeFailException {
        Media media = null;
        if (opts == null) {
            opts = new Options();
        }
        try {
            setPreferConfig(opts);
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inJustDecodeBounds = false;
            if (opts.outWidth == CORRUPT_VIDEO_THUMB_SIZE && opts.outHeight == CORRUPT_VIDEO_THUMB_SIZE) {
                media = getCorruptCandidate();
            } else {
                Bitmap b = decodeFile(path, opts);
                if (b != null) {
                    media = new Media(b, type);
                }
            }
        } catch (OutOfMemoryError e) {
            throw new DecodeFailException("decode image " + path + " occur out of memory", e);
        }
        return media;
    }

    /**
     * Full-resolution decode of a cached file into a Media of the given type; a failed decode
     * returns null.
     */
    public static Media getCachedMedia(String path, Options opts, int type) throws DecodeFailException {
        Media media = null;
        if (opts == null) {
            opts = new Options();
        }
        try {
            setPreferConfig(opts);
            Bitmap b = decodeFile(path, opts);
            if (b != null) {
                media = new Media(b, type);
            }
        } catch (OutOfMemoryError e) {
            throw new DecodeFailException("decode image " + path + " occur out of memory", e);
        }

        return media;
    }

    /**
     * Same centered square crop as getCropCenter, returned as TYPE_SQUARE Media; null is returned
     * when the decode yields nothing.
     */
    public static Media getSquareMedia(String path, Options opts, int targetSize, boolean exif) throws DecodeFailException {
        Bitmap retBmp = null;
        Bitmap tmpBitmap = null;
        try {
            tmpBitmap = getProximity(targetSize, path, opts, exif);
            if (tmpBitmap == null) {
                return null;
            }
            int width = tmpBitmap.getWidth();
            int height = tmpBitmap.getHeight();
            if (width <= 0 || height <= 0) {
                throw new DecodeFailException("size image " + path + " is " + width + ", height " + height + ", it is invalide");
            }
            int shortSide = Math.min(width, height);
            int tmpBmpCenterX = width / 2;
            int tmpBmpCenterY = height / 2;
            int retBmpCenterX = shortSide / 2;
            int retBmpCenterY = shortSide / 2;
            int movementX = Math.abs(tmpBmpCenterX - retBmpCenterX);
            int movementY = Math.abs(tmpBmpCenterY - retBmpCenterY);
            try {
                retBmp = createBitmap(targetSize, targetSize, Config.RGB_565);
            } catch (OutOfMemoryError e) {
                throw new DecodeFailException("create crop image " + path + " occur out of memory", e);
            }
            Canvas canvas = new Canvas(retBmp);
            try {
                canvas.drawBitmap(tmpBitmap, new Rect(movementX, movementY, movementX + shortSide, movementY + shortSide),
                        new Rect(0, 0, targetSize, targetSize), null);
            } catch (OutOfMemoryError e) {
                throw new DecodeFailException("draw crop image " + path + " occur out of memory", e);
            }
        } finally {
            if (tmpBitmap != null) {
                tmpBitmap.recycle();
            }
        }

        // A recycled result, as rotate-style helpers may leave behind, is reported as null rather
        // than wrapped.
        if (retBmp == null || retBmp.isRecycled()) {
            return null;
        }

        return new Media(retBmp, Media.TYPE_SQUARE);
    }

    /**
     * Thumbnail sizing comes from computeInitialSampleSize and the shared thumbnail bounds, not
     * from a target passed by the caller.
     */
    public static Media getThumbMedia(FileDescriptor fd, Options opts, int degrees) {
        Bitmap b = getThumbBitmap(fd, opts);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        if (b == null || b.isRecycled()) {
            return null;
        }
        return new Media(b, Media.TYPE_THUMB);
    }

    public static Media getThumbMedia(String path, Options opts, int degrees) {
        Bitmap b = getThumbBitmap(path, opts);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        if (b == null || b.isRecycled()) {
            return null;
        }
        return new Media(b, Media.TYPE_THUMB);
    }

    /**
     * A file without an EXIF thumbnail returns null after rotate skips the null bitmap.
     */
    public static Media getExifMedia(String path, Options opts, int degrees) throws DecodeFailException {
        Bitmap b = getExifThumbnail(path, opts);
        if (degrees != 0) {
            b = rotate(b, degrees);
        }
        if (b == null || b.isRecycled()) {
            return null;
        }
        return new Media(b, Media.TYPE_EXIF);
    }

    /**
     * media must be non-null; its bitmap is written as JPEG and an existing file is never
     * overwritten.
     */
    public static boolean saveMediaToFile(String filePath, Media media) {
        return storeBitmapToFile(filePath, media.mBitmap);
    }

    /**
     * Fills only outWidth and outHeight; a null opts does nothing and leaves the caller with no
     * size.
     */
    public static void getDimension(String path, Options opts) {
        if (opts != null) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inJustDecodeBounds = false;
        }
    }

    public static void getDimension(FileDescriptor fd, Options opts) {
        if (opts != null) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, opts);
            opts.inJustDecodeBounds = false;
        }
    }

    /**
     * EXIF thumbnails are skipped, so the file itself is always sampled down toward miniSize
     * before rotation.
     */
    public static Media getMiniThumb(String path, Options opts, int degrees, int miniSize) throws DecodeFailException {
        Bitmap b = getProximity(miniSize, path, opts, degrees, false);
        if (b == null || b.isRecycled()) {
            return null;
        }
        return new Media(b, Media.TYPE_MINI);
    }

    public static Media getMiniThumb(FileDescriptor fd, Options opts, int degrees, int miniSize) throws DecodeFailException {
        Bitmap b = getProximity(miniSize, fd, opts, degrees);
        if (b == null || b.isRecycled()) {
            return null;
        }
        return new Media(b, Media.TYPE_MINI);
    }

    /**
     * Same route as getMiniThumb with exif disabled; only the size argument and the TYPE_LARGE tag
     * differ.
     */
    public static Media getLargeBitmap(String path, Options opts, int degrees, int preferSize) throws DecodeFailException {
        Bitmap b = getProximity(preferSize, path, opts, degrees, false);
        if (b == null || b.isRecycled()) {
            return null;
        }
        return new Media(b, Media.TYPE_LARGE);
    }

    public static Media getLargeBitmap(FileDescriptor fd, Options opts, int degrees, int preferSize) throws DecodeFailException {
        Bitmap b = getProximity(preferSize, fd, opts, degrees);
        if (b == null || b.isRecycled()) {
            return null;
        }
        return new Media(b, Media.TYPE_LARGE);
    }

    /**
     * Stores bitmaps as raw RGB_565 pixel bytes with no header, so the reader must be given the
     * same width and height that were written.
     */
    static class RawFileManager {
        static ByteBuffer rbuf = null;
        static ByteBuffer wbuf_thumbworker = null;

        static ByteBuffer read_buf_alloc(int size) {
            return buf_alloc(rbuf, size);
        }

        static ByteBuffer write_buf_alloc(int size) {
            return buf_alloc(wbuf_thumbworker, size);
        }

        /**
         * Returns buf when it already holds at least size bytes, otherwise a new heap buffer of
         * exactly size bytes.
         */
        static ByteBuffer buf_alloc(ByteBuffer buf, int size) {
            if (buf == null || buf.capacity() < size) {
                buf = ByteBuffer.allocate(size);
            }
            return buf;
        }

        private static Bitmap bm_file_read_raw(String path, int sizex, int sizey) {
            Bitmap bm = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                // Buffer size rounds the width up to a multiple of 4 and allows 3 bytes per pixel:
                // sizex 101 and sizey 50 give 104 * 3 * 50 = 15,600 bytes. A zero result falls
                // back to 1,000,000 bytes.
                int size = ((sizex + 3) / 4) * 4 * 3 * sizey;
                if (size == 0) {
                    size = 1000000;
                }
                ByteBuffer buffer = read_buf_alloc(size);
                if (buffer != null) {
                    // One read fills the buffer from the file's start; pixels are then copied from
                    // position 0, which is why the buffer is rewound first.
                    int len = fis.read(buffer.array());
                    if (len > 0) {
                        bm = Bitmap.createBitmap(sizex, sizey, Bitmap.Config.RGB_565);
                        buffer.rewind();
                        bm.copyPixelsFromBuffer(buffer);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing file or a zero width making createBitmap throw,
                // is printed and yields null.
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bm;
        }

        /**
         * Non-RGB_565 bitmaps are first copied to RGB_565, so the file always holds two bytes per
         * pixel: a 100x50 bitmap has 200 row bytes and writes 10,000 bytes.
         */
        private static boolean bm_file_write_raw(String path, Bitmap bm) {
            boolean status = true;
            FileOutputStream fos = null;
            try {
                if (bm.getConfig() != Bitmap.Config.RGB_565) {
                    bm = bm.copy(Bitmap.Config.RGB_565, true);
                    if (bm == null) {
                        status = false;
                        return status;
                    }
                }

                fos = new FileOutputStream(path);
                int size = bm.getRowBytes() * bm.getHeight();
                ByteBuffer buffer = write_buf_alloc(size);
                if (buffer != null) {
                    buffer.rewind();
                    bm.copyPixelsToBuffer(buffer);
                    // Writes exactly size bytes, which is the bitmap's row bytes times height.
                    fos.write(buffer.array(), 0, size);
                    fos.flush();
                }
            } catch (Exception e) {
                status = false;
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return status;
        }

        /**
         * Never overwrites: an empty path or an existing file returns false without writing.
         */
        public static boolean storeBitmapRawToFile(String filePath, Bitmap b) {
            boolean status = false;
            if (!TextUtils.isEmpty(filePath)) {
                File cache = new File(filePath);
                if (!cache.exists()) {
                    status = bm_file_write_raw(filePath, b);
                }
            }

            return status;
        }

        /**
         * Reads a raw dump back at the given size and logs the elapsed milliseconds under the TIME
         * tag, even when the read fails.
         */
        public static Bitmap getBitmapRaw(String filePath, int width, int height) {
            Bitmap b = null;
            long t1 = System.currentTimeMillis();

            try {
                b = bm_file_read_raw(filePath, width, height);
            } finally {
                long t2 = System.currentTimeMillis();
                Log.v("TIME", "read raw takes " + (t2 - t1));
            }

            return b;
        }
    }

}
