/*
 * Lets the user crop one image and delivers the result. onCreate reads the intent extras into
 * fields and loads the image through loadBitmap, which downsamples and rotates it. It then hands
 * the bitmap and aspect to CropView. CropView keeps the crop rectangle in image pixels and
 * converts each touch from screen to image pixels through the matrix its last draw set. The save
 * button reads that rectangle, cuts and optionally scales the bitmap, and sends it to the first
 * destination that applies: wallpaper, output uri, pick result or new MediaStore image.
 */
package com.jalmevia.photography.activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.jalmevia.photography.R;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.socialnetwork.util.Util;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;

/**
 * The crop screen: the image of the intent's uri, turned by "photo_degrees", under a rectangle that
 * the user moves by dragging inside it and resizes by dragging its edges, held to aspectX:aspectY
 * when both are given. Save sets the crop as wallpaper ("setWallpaper", or an ATTACH_DATA intent),
 * or writes it to the "output" uri, or returns it as "data" to a pick (ACTION_GET_CONTENT), or else
 * adds it as a new image beside the original. "outputX" and "outputY" scale the crop to that size
 * unless "scale" is false; "outputFormat" names the Bitmap.CompressFormat of the output uri.
 */
public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    /** Images are shown and cropped at most this long on their long side. */
    private static final int MAX_SIDE = 2048;

    private CropView mCropView;

    private Uri mSaveUri;
    private boolean mSetWallpaper;
    private int mOutputX;
    private int mOutputY;
    private boolean mScale;
    /**
     * JPEG unless "outputFormat" names another Bitmap.CompressFormat constant exactly.
     */
    private Bitmap.CompressFormat mOutputFormat = Bitmap.CompressFormat.JPEG;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with endSession in onStop so each visible period is one analytics session.
        AnalyticsHelper.startSession(this);
        AnalyticsHelper.onEvent("activity-crop");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cropimage);

        Intent intent = getIntent();
        // An empty Bundle in place of missing extras lets every getter below fall back to its
        // default without null checks.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        mSaveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        // "Set as" (ATTACH_DATA) of a photo means set it as wallpaper.
        mSetWallpaper = extras.getBoolean(KeyValueSets.IntentKey.CROP_WALLPAPER)
                || Intent.ACTION_ATTACH_DATA.equals(intent.getAction());
        // A missing size reads as 0, which onSaveClicked takes as "no output size", so the crop
        // keeps its own dimensions.
        mOutputX = extras.getInt(KeyValueSets.IntentKey.CROP_OUTPUT_X);
        mOutputY = extras.getInt(KeyValueSets.IntentKey.CROP_OUTPUT_Y);
        // Defaults to true, so a given outputX/outputY is applied unless the caller passes false.
        mScale = extras.getBoolean(KeyValueSets.IntentKey.CROP_SCALE, true);
        String format = extras.getString(KeyValueSets.IntentKey.CROP_OUTPUT_FORMAT);
        if (format != null) {
            try {
                mOutputFormat = Bitmap.CompressFormat.valueOf(format);
            } catch (IllegalArgumentException e) {
                // An unrecognized name is only logged, and the JPEG default stays.
                Log.w(TAG, "unknown output format " + format);
            }
        }

        Bitmap bitmap = loadBitmap(intent.getData(), intent.getIntExtra(KeyValueSets.IntentKey.PHOTO_DEGREES, 0));
        if (bitmap == null) {
            // Closing without setResult leaves the caller's result at RESULT_CANCELED.
            finish();
            return;
        }
        mCropView = (CropView) findViewById(R.id.image);
        // Missing aspect extras read as 0, and setImage then leaves the rectangle free in shape.
        mCropView.setImage(bitmap, extras.getInt(KeyValueSets.IntentKey.CROP_ASPECT_X),
                extras.getInt(KeyValueSets.IntentKey.CROP_ASPECT_Y));

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel finishes with RESULT_CANCELED; nothing is saved.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.endSession(this);
    }

    private Bitmap loadBitmap(Uri uri, int degrees) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated; the stream is reopened because this pass consumed it.
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            int longSide = Math.max(opts.outWidth, opts.outHeight);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            // Powers of two only, e.g. a 5000-pixel long side: 5000/1 and 5000/2=2500 exceed 2048,
            // 5000/4=1250 does not, so inSampleSize is 4. If the bounds pass fails, longSide is
            // negative and the sample stays 1.
            while (longSide / opts.inSampleSize > MAX_SIDE) {
                opts.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, opts);
            // A multiple of 360 needs no rotation; any other value, negative included, is rotated
            // with filtering into a new bitmap.
            if (b != null && degrees % 360 != 0) {
                Matrix m = new Matrix();
                m.setRotate(degrees);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            }
            return b;
        } catch (Exception e) {
            Log.e(TAG, "cannot load " + uri, e);
            return null;
        } finally {
            Util.closeSilently(in);
        }
    }

    private void onSaveClicked() {
        Rect r = mCropView.getCropRect();
        // getCropRect has already rounded the rectangle and clipped it to the image, so these
        // bounds are valid for createBitmap.
        Bitmap crop = Bitmap.createBitmap(mCropView.getImage(), r.left, r.top, r.width(), r.height());
        // Scaling needs both sizes positive; a single given size is ignored, and the target aspect
        // is not checked against the crop's.
        if (mScale && mOutputX > 0 && mOutputY > 0) {
            crop = Bitmap.createScaledBitmap(crop, mOutputX, mOutputY, true);
        }
        Intent result = new Intent();
        try {
            // Only the first matching destination is used: wallpaper, then output uri, then a pick
            // result, then a new file.
            if (mSetWallpaper) {
                WallpaperManager.getInstance(this).setBitmap(crop);
            } else if (mSaveUri != null) {
                OutputStream out = getContentResolver().openOutputStream(mSaveUri);
                try {
                    // Quality 90 applies to lossy formats. A false return becomes an exception, so
                    // a failed write shows the toast instead of reporting success.
                    if (!crop.compress(mOutputFormat, 90, out)) {
                        throw new IOException("cannot compress the crop");
                    }
                } finally {
                    Util.closeSilently(out);
                }
                result.setData(mSaveUri);
            } else if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                // The bitmap itself is returned in the intent, so its size is limited by what an
                // intent extra can carry.
                result.putExtra("data", crop);
            } else {
                result.setData(saveBesideOriginal(crop));
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot save the crop", e);
            Toast.makeText(this, R.string.toast_msg_save_file_fail, Toast.LENGTH_LONG).show();
            // Returning here keeps the screen open so the user can retry or cancel.
            return;
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Writes the crop as a JPEG in the original's folder ("IMG_1.jpg" gives
     * "IMG_1_crop_20240131_120000.jpg") and adds it to MediaStore, through DataCenter.addImage.
     */
    private Uri saveBesideOriginal(Bitmap crop) throws IOException {
        File original = getOriginalFile(getIntent().getData());
        // With no original file known, the crop goes to the public Pictures folder under the base
        // name "crop".
        File dir = original != null ? original.getParentFile()
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String name = original != null ? original.getName() : "crop";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".jpg" whole instead of stripping it to an
        // empty base.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        long now = System.currentTimeMillis();
        String title = name + "_crop_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now));
        return DataCenter.instance().addImage(this, title, now, null, null, dir.getPath(), title + ".jpg", crop, null);
    }

    /**
     * The file of a file:// uri, or the DATA column of a content:// one; null when unknown.
     */
    private File getOriginalFile(Uri uri) {
        // uri is never null here, because loadBitmap already refused a null data uri and onCreate
        // finished.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return new File(c.getString(0));
            }
        } catch (Exception e) {
            // A failed query is only logged and falls through to null, which selects the Pictures
            // fallback.
            Log.e(TAG, "cannot find the file of " + uri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Shows the image fitted in the view with the crop rectangle over it. The rectangle is kept in
     * image pixels, inside the image and at least MIN_SIZE on each side.
     */
    public static class CropView extends View {

        /**
         * Bit flags, so a corner drag carries two of them, e.g. LEFT | TOP = 3.
         */
        static final int LEFT = 1;
        static final int TOP = 2;
        static final int RIGHT = 4;
        static final int BOTTOM = 8;

        /**
         * In image pixels, not screen pixels.
         */
        private static final float MIN_SIZE = 16f;

        private Bitmap mImage;
        private float mAspect;
        private final RectF mCrop = new RectF();

        private final Matrix mMatrix = new Matrix();
        private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * In view pixels: 24dp, so it is the same physical distance on any density.
         */
        private final float mTouchSlop;

        private int mDragEdges;
        private boolean mMoving;
        private float mLastX;
        private float mLastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            float density = getResources().getDisplayMetrics().density;
            // 24 dp converted to pixels, e.g. 72 at density 3.
            mTouchSlop = 24 * density;
            mOutlinePaint.setStyle(Paint.Style.STROKE);
            mOutlinePaint.setStrokeWidth(2 * density);
            mOutlinePaint.setColor(0xffffffff);
        }

        /**
         * The rectangle starts centred on 80% of the image, at the aspect when one is given.
         */
        public void setImage(Bitmap image, int aspectX, int aspectY) {
            mImage = image;
            // 0 means free shape; otherwise width/height, e.g. 16 and 9 give about 1.78.
            mAspect = (aspectX > 0 && aspectY > 0) ? (float) aspectX / aspectY : 0f;
            // The inset is 10% on each side, e.g. a 1000x800 image gives 100,80,900,720.
            mCrop.set(image.getWidth() * 0.1f, image.getHeight() * 0.1f,
                    image.getWidth() * 0.9f, image.getHeight() * 0.9f);
            if (mAspect > 0) {
                fitAspect(mCrop, 0);
            }
            invalidate();
        }

        public Bitmap getImage() {
            return mImage;
        }

        public Rect getCropRect() {
            Rect r = new Rect();
            mCrop.round(r);
            // Rounding can push an edge a pixel past the image, so the rectangle is clipped back
            // to its bounds.
            r.intersect(0, 0, mImage.getWidth(), mImage.getHeight());
            return r;
        }

        /**
         * Moves the rectangle by dx, dy image pixels, stopping at the image's borders.
         */
        void moveBy(float dx, float dy) {
            // Clamps the shift so no edge leaves the image, e.g. left=10 and dx=-30 give dx=-10;
            // the rectangle keeps its size.
            dx = Math.max(-mCrop.left, Math.min(dx, mImage.getWidth() - mCrop.right));
            dy = Math.max(-mCrop.top, Math.min(dy, mImage.getHeight() - mCrop.bottom));
            mCrop.offset(dx, dy);
            invalidate();
        }

        /**
         * Moves the given edges (LEFT | TOP | RIGHT | BOTTOM) by dx, dy image pixels, within the
         * image; with an aspect the other side follows and the edges not dragged stay put.
         */
        void resizeBy(int edges, float dx, float dy) {
            RectF r = new RectF(mCrop);
            if ((edges & LEFT) != 0) {
                // Each edge is clamped to the image border and to MIN_SIZE from its opposite edge,
                // on a copy, so mCrop changes only once, after the aspect is fitted.
                r.left = Math.max(0, Math.min(r.left + dx, r.right - MIN_SIZE));
            }
            if ((edges & RIGHT) != 0) {
                r.right = Math.min(mImage.getWidth(), Math.max(r.right + dx, r.left + MIN_SIZE));
            }
            if ((edges & TOP) != 0) {
                r.top = Math.max(0, Math.min(r.top + dy, r.bottom - MIN_SIZE));
            }
            if ((edges & BOTTOM) != 0) {
                r.bottom = Math.min(mImage.getHeight(), Math.max(r.bottom + dy, r.top + MIN_SIZE));
            }
            if (mAspect > 0) {
                fitAspect(r, edges);
            }
            mCrop.set(r);
            invalidate();
        }

        /**
         * Gives r the aspect, keeping the sides opposite the dragged edges (or the centre, on an
         * axis with no dragged edge) and shrinking it where it would leave the image. A dragged
         * left or right edge sets the width, else the height decides.
         */
        private void fitAspect(RectF r, int edges) {
            int w = mImage.getWidth();
            int h = mImage.getHeight();
            // The anchor is the side that stays still: the right side for a dragged left edge, the
            // left for a dragged right edge, or the centre on an untouched axis.
            float ax = (edges & LEFT) != 0 ? r.right : (edges & RIGHT) != 0 ? r.left : r.centerX();
            float ay = (edges & TOP) != 0 ? r.bottom : (edges & BOTTOM) != 0 ? r.top : r.centerY();
            // The room available from the anchor; for a centre anchor it is twice the distance to
            // the nearer border, so the rectangle can grow evenly both ways.
            float maxWidth = (edges & LEFT) != 0 ? ax : (edges & RIGHT) != 0 ? w - ax : 2 * Math.min(ax, w - ax);
            float maxHeight = (edges & TOP) != 0 ? ay : (edges & BOTTOM) != 0 ? h - ay : 2 * Math.min(ay, h - ay);
            // E.g. 1000x800 image, aspect 1, no edges, rectangle 100,80,900,720: width=640*1=640
            // and the cap is min(1000, 800*1)=800, so the result is 180,80,820,720, square and
            // centred.
            float width = (edges & (LEFT | RIGHT)) != 0 ? r.width() : r.height() * mAspect;
            // Capping by maxHeight*mAspect keeps the height derived below inside the image as
            // well.
            width = Math.min(width, Math.min(maxWidth, maxHeight * mAspect));
            float height = width / mAspect;
            float left = (edges & LEFT) != 0 ? ax - width : (edges & RIGHT) != 0 ? ax : ax - width / 2;
            float top = (edges & TOP) != 0 ? ay - height : (edges & BOTTOM) != 0 ? ay : ay - height / 2;
            r.set(left, top, left + width, top + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mImage == null) {
                return;
            }
            // The image is fitted whole and centred; the resulting matrix is also what
            // onTouchEvent uses to convert touches into image pixels.
            float scale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - mImage.getWidth() * scale) / 2,
                    (getHeight() - mImage.getHeight() * scale) / 2);
            canvas.drawBitmap(mImage, mMatrix, mImagePaint);
            RectF crop = new RectF();
            mMatrix.mapRect(crop, mCrop);
            canvas.save();
            // Darkens everything except the crop area, then the outline is drawn over the
            // boundary.
            canvas.clipOutRect(crop);
            canvas.drawColor(0x99000000);
            canvas.restore();
            canvas.drawRect(crop, mOutlinePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mImage == null) {
                return false;
            }
            // The matrix holds a uniform scale and a translation, so mapRadius(1) returns the
            // screen pixels per image pixel; it is the value from the last onDraw.
            float scale = mMatrix.mapRadius(1f);
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                RectF crop = new RectF();
                mMatrix.mapRect(crop, mCrop);
                float x = event.getX();
                float y = event.getY();
                mDragEdges = 0;
                boolean inX = x > crop.left - mTouchSlop && x < crop.right + mTouchSlop;
                boolean inY = y > crop.top - mTouchSlop && y < crop.bottom + mTouchSlop;
                // Left is tested before right, so when a narrow rectangle puts both within reach,
                // the left edge wins; top beats bottom the same way.
                if (inY && Math.abs(x - crop.left) < mTouchSlop) {
                    mDragEdges |= LEFT;
                } else if (inY && Math.abs(x - crop.right) < mTouchSlop) {
                    mDragEdges |= RIGHT;
                }
                if (inX && Math.abs(y - crop.top) < mTouchSlop) {
                    mDragEdges |= TOP;
                } else if (inX && Math.abs(y - crop.bottom) < mTouchSlop) {
                    mDragEdges |= BOTTOM;
                }
                // A press near an edge resizes; only a press inside the rectangle and away from
                // every edge moves it.
                mMoving = mDragEdges == 0 && crop.contains(x, y);
                mLastX = x;
                mLastY = y;
                // Returning false for a touch elsewhere means this view gets no further events for
                // that gesture.
                return mMoving || mDragEdges != 0;
            case MotionEvent.ACTION_MOVE:
                // Screen-pixel movement divided by the scale gives image pixels, e.g. a 30 px drag
                // at scale 0.5 moves 60 image pixels.
                float dx = (event.getX() - mLastX) / scale;
                float dy = (event.getY() - mLastY) / scale;
                if (mMoving) {
                    moveBy(dx, dy);
                } else if (mDragEdges != 0) {
                    resizeBy(mDragEdges, dx, dy);
                }
                // Deltas are taken from the previous event, so each move applies only the change
                // since the last one.
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                mMoving = false;
                mDragEdges = 0;
                return true;
            }
        }
    }
}
