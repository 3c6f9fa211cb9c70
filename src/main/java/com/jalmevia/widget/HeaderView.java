/*
 * Header bar inflated from header_layout with an icon, a title with a matching shadow text, a
 * summary, an extra line and a time. Each setter looks up its child by id on first use and caches
 * it, so the layout must contain those ids. Text setters hide their view for null or empty text
 * and show it otherwise.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmevia.photography.R;

public class HeaderView extends RelativeLayout {
	protected static final String TAG = "HeaderView";
	
	private LayoutInflater mInflater;
	private ImageView mIcon;
	private TextView mExtra, mSummary, mTitle, mTitleShadow, mTime;
	
	public HeaderView(Context context) {
		super(context);
		init(context);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public HeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
		mInflater = LayoutInflater.from(context);
		// Attaches the inflated children directly to this layout, which is why later findViewById
		// calls on this view find them.
		mInflater.inflate(R.layout.header_layout, this, true);
	}
	
	public void setIcon(Bitmap bitmap) {
		if (mIcon == null) mIcon = (ImageView) findViewById(R.id.header_icon);
		// A null or recycled bitmap leaves the current icon unchanged.
		if (bitmap != null && !bitmap.isRecycled()) {
			mIcon.setImageBitmap(bitmap);
		}
	}
	
	public void setTitle(String title) {
		if (mTitle == null) mTitle = (TextView) findViewById(R.id.header_title);
		if (mTitleShadow == null) mTitleShadow = (TextView) findViewById(R.id.header_title_shadow);
		// Title and shadow always receive the same text and visibility, so they never drift apart.
		if (TextUtils.isEmpty(title)) {
			mTitle.setVisibility(GONE);
			mTitleShadow.setVisibility(GONE);
		} else {
			mTitle.setVisibility(VISIBLE);
			mTitleShadow.setVisibility(VISIBLE);
			mTitle.setText(title);
			mTitleShadow.setText(title);
		}
	}
	
	public void setSummary(String summary) {
		if (mSummary == null) mSummary = (TextView) findViewById(R.id.header_summary);
		if (TextUtils.isEmpty(summary)) {
			mSummary.setVisibility(GONE);
		} else {
			mSummary.setVisibility(VISIBLE);
			mSummary.setText(summary);
		}
	}
	
	public void setExtra(String extra) {
		if (mExtra == null) mExtra = (TextView) findViewById(R.id.header_extra);
		if (TextUtils.isEmpty(extra)) {
			mExtra.setVisibility(GONE);
		} else {
			mExtra.setVisibility(VISIBLE);
			mExtra.setText(extra);
		}
	}
	
	public void setTime(String time) {
		if (mTime == null) mTime = (TextView) findViewById(R.id.header_time);
		if (TextUtils.isEmpty(time)) {
			mTime.setVisibility(GONE);
		} else {
			mTime.setVisibility(VISIBLE);
			mTime.setText(time);
		}
	}
	
}
