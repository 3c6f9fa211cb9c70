/*
 * Lays out the thumbnail grid by choosing the column count, column width and spacing from the
 * measured width. onMeasure trims a fixed padding, decides whether the small landscape case
 * applies, and calls determin. determin applies the values to the superclass and passes the column
 * width to GridImageView.preDefineGridItemSize so thumbnails reposition their overlays. determin
 * caches the last width and column width and reports whether anything changed; only then does the
 * full superclass measure run, otherwise the view takes the spec sizes as they are. Choice mode is
 * kept locally in mMode and not handed to the superclass.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class GridView extends android.widget.GridView {
    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;
    private static final int EXPECT_128_SPACING = 4;
    
    private Context mContext;
    private int mMode = CHOICE_MODE_NONE;
    private int mColumnWidth;
    private int mWidth;
    
    public GridView(Context context) {
        super(context);
        init(context);
    }
    
    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        mContext = context;
    }
    
    private boolean isPortrait() {
        if (mContext == null) return true;
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int deviceWidth = display.getWidth();
        int deviceHeight = display.getHeight();
        return deviceWidth > deviceHeight;
    }
    
    @Override
    public int getChoiceMode() {
        return mMode;
    }
    
    @Override
    public void setChoiceMode(int mode) {
        mMode = mode;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int deviceWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int deviceHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // The larger screen dimension; the boost flag, which raises the minimum to five columns,
        // is set when the device is landscape and this value is at most 480.
        int deviceMinWidth = Math.max(deviceWidth, deviceHeight);
        
        int spacing = EXPECT_128_SPACING;
        
        // Top and bottom padding is reset to 4 on every pass; determin may replace it with the
        // capped spacing.
        setPadding(0, spacing, 0, spacing);
        // Removes twice the spacing from the width before the column math, so a 480 spec becomes
        // 472.
        width -= spacing * 2;
        
        if (determin(width, (deviceWidth > deviceHeight && deviceMinWidth <= 480))) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Unchanged layout: the view takes the spec sizes directly without running the
            // superclass measure.
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }
    
    /**
     * Returns true only when the width or column width changed, after applying it. For example, width 472
     * gives columns of 114 and 473 / 115 = 4 columns. The spare is 472 - 456 - 3 = 13, so the
     * spacing is 1 + 13 / 3 = 5.
     */
    private boolean determin(int width, boolean boost) {
        if (width <= 0) return false;
        
        final int MIN_SPACING = 1;
        final int MAX_SPACING = (width <= 892) ? 6 : 10; // multiple of two
        
        int columnWidth = (width <= 472) ? 114 :
            ((width > 472 && width < 1016) ? 130 : 144);
        
        final int MIN_NUM_COLUMNS = (width <= 472 && !boost) ? 4 : 5;
        int numColumns = (width + MIN_SPACING) / (columnWidth + MIN_SPACING);
        // Too few columns forces the minimum and shrinks the columns to fit. Width 400 without
        // boost gives 401 / 115 = 3, raised to 4, so the columns are (400 - 5) / 4 = 98 and the
        // spacing is 1 + 5 / 3 = 2.
        if (numColumns < MIN_NUM_COLUMNS) {
            numColumns = MIN_NUM_COLUMNS;
            columnWidth = (width - ((numColumns + 1) * MIN_SPACING)) / numColumns;
        }
        // Also returns false when the values match, which keeps onMeasure off the superclass
        // measure path.
        if (columnWidth == mColumnWidth && width == mWidth) {
            return false; // not changed, do not relayout.
        }
        mColumnWidth = columnWidth;
        mWidth = width;
        int spare = width - numColumns * columnWidth - (numColumns - 1) * MIN_SPACING;
        int eachSpacing = (numColumns > 1) ? MIN_SPACING + (spare / (numColumns - 1)) : MIN_SPACING + spare;
        
        // Caps the spacing and gives the excess to the columns. Width 1000 gives 7 columns of 130,
        // a spare of 84 and a spacing of 15. Capped at 10, the columns become 135 and the sum of
        // 1005 exceeds 1000 by 5; since 5 / 7 = 0, the columns stay at 135.
        if (eachSpacing > MAX_SPACING) {
            int gap = eachSpacing - MAX_SPACING;
            int newWidth = columnWidth + gap;
            eachSpacing = MAX_SPACING;
            int sumWidth = newWidth * numColumns + (numColumns - 1) * eachSpacing;
            if (sumWidth > width) {
                int d = sumWidth - width;
                int av = d / numColumns;
                columnWidth = newWidth - av;
            } else if (width > sumWidth) {
                int d = width - sumWidth;
                int av = d / numColumns;
                columnWidth = newWidth + av;
            }
            // Padding follows the capped spacing instead of the 4 set in onMeasure.
            setPadding(0, eachSpacing, 0, eachSpacing);
        }
        setColumnWidth(columnWidth);
        setNumColumns(numColumns);
        setStretchMode(android.widget.GridView.NO_STRETCH);
        setHorizontalSpacing(eachSpacing);
        setVerticalSpacing(eachSpacing);
        // Shares the final column width with every GridImageView through its static size.
        GridImageView.preDefineGridItemSize(columnWidth);
        return true;
    }
    
}
