/*
 * Shows a bitmap scaled to a target height, with a faded, upside-down copy of its bottom strip
 * painted across the bottom band of the view and an optional checkbox icon in the top-left corner.
 * The constructor reads the styled attributes into the target height, reflection height and fade
 * style. setImageBitmap then computes the estimated size and builds the reflection shader, and
 * onDraw paints the image, then the reflection, then the checkbox. Set the attributes before the
 * bitmap: sizes and shader are rebuilt only when a different bitmap arrives.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.photography.R;

public class ReflectImageView extends ImageView {

    /**
     * Modes set the target height to a fraction of the longer screen side: 16 gives a half, 32 a
     * third, 48 a quarter and 64 a fifth. Any other nonzero value uses the whole side, and 0 takes
     * the height from the layout attributes instead.
     */
    public static final int LAYOUT_MODE_NONE = 0;
    public static final int LAYOUT_MODE_HALF = 16;
    public static final int LAYOUT_MODE_ONE_THIRD = 32;
    public static final int LAYOUT_MODE_QUATER = 48;
    public static final int LAYOUT_MODE_ONE_FIFTH = 64;
    /**
     * Reflection height in pixels when none is set, and the fallback when the attribute is read.
     */
    private static int DEFAULT_REFLECTION_HEIGHT = 70;
    private int mReflectHeight = DEFAULT_REFLECTION_HEIGHT;
    private Bitmap mBitmap;
    private ComposeShader mReflection;
    private boolean mIsAccurancy;
    private int mEstWidth;
    private int mEstHeight;
    /**
     * Height in pixels the image is fitted to; formatSize divides by it, so setLayoutMode must run
     * before a bitmap is set.
     */
    private float mTarget;
    private Paint mPaint = new Paint();
    /**
     * Width of the image at the target height; a narrower reflection strip is widened to this.
     */
    private int mLayoutWidth;
    private boolean mIsCheckMode;
    private boolean mIsChecked;
    /**
     * Stop positions for the accurate fade, paired with mRelativeColor2, whose alpha falls from
     * 0xA0 at the top to zero from 80 percent down.
     */
    private float[] mRelativePos = { 0f, 0.1f, 0.3f, 0.5f, 0.8f, 1f };
    private int[] mRelativeColor = { 0xA0000000, 0x70000000, 0x40000000, 0x10000000, 0x00000000, 0x00000000};
    private int[] mRelativeColor2 = { 0xA0ffffff, 0x70ffffff, 0x40ffffff, 0x10ffffff, 0x00ffffff, 0x00ffffff };
    
    /**
     * Shared by every instance: the first view constructed decodes the icons, and later ones reuse
     * them.
     */
    private static Bitmap sCheckedDrawable;
    private static Bitmap sUnCheckedDrawable;
    
    public ReflectImageView(Context context) {
        this(context, null);
    }
    
    public ReflectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private AttributeSet mSets;
    
    public ReflectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Must be stored before the loop below, because setLayoutMode in mode 0 rebuilds layout
        // parameters from these attributes and can run inside that loop.
        mSets = attrs;
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReflectionImageView, defStyle, 0);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
            case R.styleable.ReflectionImageView_layout_mode:
                setLayoutMode(a.getInt(attr, LAYOUT_MODE_NONE));
                break;
            case R.styleable.ReflectionImageView_reflection_height:
                setReflectionHeight(a.getDimensionPixelSize(attr, DEFAULT_REFLECTION_HEIGHT));
                break;
            case R.styleable.ReflectionImageView_accurent_reflection:
                setAccurentReflection(a.getBoolean(attr, false));
                break;
            }
        }
        a.recycle();
        
        // FIT_START keeps the aspect ratio and pins the image to the top-left corner, where the
        // checkbox is also drawn.
        setScaleType(ScaleType.FIT_START);
        
        mPaint.setDither(true);
        
        if (sCheckedDrawable == null) {
            sCheckedDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.common_checkbox_on);
        }
        if (sUnCheckedDrawable == null) {
            sUnCheckedDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.common_checkbox_off);
        }
    }
    
    public void setLayoutMode(int layoutMode) {
        
        // The integer division truncates before the value is stored: on a 1080 by 1920 display a
        // third gives 640 and a fifth gives 384.
        int divider = 1;
        if (layoutMode == LAYOUT_MODE_HALF) divider = 2;
        else if (layoutMode == LAYOUT_MODE_ONE_THIRD) divider = 3;
        else if (layoutMode == LAYOUT_MODE_QUATER) divider = 4;
        else if (layoutMode == LAYOUT_MODE_ONE_FIFTH) divider = 5;
        
        if (layoutMode != LAYOUT_MODE_NONE) {
            final int h = getContext().getResources().getDisplayMetrics().heightPixels;
            final int w = getContext().getResources().getDisplayMetrics().widthPixels;
            mTarget = Math.max(w, h) / divider;
        } else {
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(getContext(), mSets);
            
            mTarget =  vlp.height;
        }
    }
    
    public void setAccurentReflection(boolean isAccurentReflection) {
        mIsAccurancy = isAccurentReflection;
    }
    
    public void setReflectionHeight(int height) {
        mReflectHeight = height;
    }
    
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Work is skipped only when the same non-null bitmap is set again; null always passes
        // through so the view can be cleared.
        if (bitmap == null || mBitmap == null || bitmap != mBitmap) { 
            mBitmap = bitmap;
            
            super.setImageBitmap(bitmap);
            
            // A null bitmap keeps the old sizes and shader, and onDraw skips the reflection
            // because mBitmap is now null.
            if (bitmap == null) {
                return;
            }
            
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            
            formatSize(w, h);
            createReflection();
        }
    }

    /**
     * Keeps the aspect ratio at the target height: a 400 by 300 bitmap with target 600 gives rate
     * 0.5 and width 800. The estimated height is then 600 plus the reflection, 670 by default.
     */
    private void formatSize(int w, int h) {
        float rate = h / mTarget; 
        int width = (int) (w / rate);
        
        mLayoutWidth = width;
        
        int height = (int) mTarget;

        mEstWidth = width;
        mEstHeight = height + mReflectHeight;
    }
    
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }
    
    /**
     * Both estimates stay zero until the first bitmap is set.
     */
    public int getEstimateWidth() {
        return mEstWidth;
    }
        
    public int getEstimateHeight() {
        return mEstHeight;
    }
    
    public void setCheckMode(boolean enable) {
        mIsCheckMode = enable;
    }
    
    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }
    
    public boolean isChecked() {
        return mIsChecked;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so the view stays blank in that case. An image set
        // other than as a bitmap is drawn without a reflection.
        if (mBitmap == null || !mBitmap.isRecycled()) {
            super.onDraw(canvas);
            
            if (mBitmap != null) {
                reflection(canvas);
            }
            
            if (mIsCheckMode) {
                Bitmap draw;
                if (mIsChecked) {
                    draw = sCheckedDrawable;
                } else {
                    draw = sUnCheckedDrawable;
                }
                
                
                // Drawn last, at its natural size, so the icon covers both the image and the
                // reflection.
                canvas.drawBitmap(draw, 0, 0, null);
            }
            
        }
    }
    
    /**
     * Takes the bottom strip of the bitmap, mirrors it, widens it to the layout width if it is
     * narrower, and gives it an alpha fade. A zero or negative reflection height returns early and
     * leaves any earlier shader in place.
     */
    private void createReflection() {
        Bitmap bm = mBitmap;
        
        if (bm == null || bm.isRecycled()) return;
        
        if (mReflectHeight <= 0) return;
        
        Rect srcR = new Rect();
        // A bitmap shorter than the reflection is mirrored whole. For example, height 50 with
        // reflection 70 gives top 0 and a 50-pixel strip.
        srcR.set(0, Math.max(0, bm.getHeight() - mReflectHeight), bm.getWidth(), bm.getHeight());
        Matrix m = new Matrix();
        m.reset();
        // Flipping with scale (1, -1) puts the strip's bottom row at the top of the reflection,
        // next to the image edge.
        m.setScale(1f, -1f);
        
        Bitmap bm1 = BitmapUtils.createBitmap(bm, srcR.left, srcR.top, srcR.width(), srcR.height(), m, false);
        
        int w = bm1.getWidth();
        int h = bm1.getHeight();
        
        // Height grows by the same factor: a 200 by 70 strip with layout width 800 becomes 800 by
        // 280.
        if (w < mLayoutWidth) {
            float scale = (float) mLayoutWidth / w;
            
            w = mLayoutWidth;
            h = (int) (h * scale);
            
            Rect srcR1 = new Rect(0, 0, w, h);
            
            Bitmap b = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            
            // scale
            c.drawBitmap(bm1, null, srcR1, null);
        
            // The unscaled strip is not referenced after being copied, so it is recycled here.
            bm1.recycle();
            
            bm1 = b;
        }
        
        // DST_IN keeps the mirrored pixels at the gradient's alpha, so the reflection fades
        // downward. Accurate mode uses the six-stop curve; otherwise alpha falls linearly from
        // 0x90 to zero. The gradient spans the unscaled strip height and repeats below it.
        if (mIsAccurancy) {
            mReflection = new ComposeShader(
                new BitmapShader(bm1, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT), 
                new LinearGradient(0, 0, 0, srcR.height(), mRelativeColor2, mRelativePos,
                                   Shader.TileMode.REPEAT), PorterDuff.Mode.DST_IN
            );
        } else {
            mReflection = new ComposeShader(
                    new BitmapShader(bm1, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT), 
                    new LinearGradient(0, 0, 0, srcR.height(), 0x90ffffff, 0x00ffffff,
                                       Shader.TileMode.REPEAT), PorterDuff.Mode.DST_IN
                );
        }
    }
    
    private void reflection(Canvas canvas) {
        int saveCount = canvas.save();
        // Moves the origin to getHeight() - mReflectHeight + 1: with view height 670 and
        // reflection 70, the band starts at row 601.
        canvas.translate(0, getHeight() - mReflectHeight + 1);
        
        // Shader coordinates follow the translated canvas, so the mirrored strip starts at the
        // band's top edge; the rect spans the full view width.
        mPaint.setShader(mReflection);
        
        RectF dstR = new RectF(0, 0, getWidth(), mReflectHeight);
        
        canvas.drawRect(dstR, mPaint);
        
        canvas.translate(0, 0);
        // Restoring undoes the translation, so the checkbox drawn after this uses view coordinates
        // again.
        canvas.restoreToCount(saveCount);
    }
}
