/*
 * Builds a mock screen that previews an app theme: a title bar, a bottom bar and a list of seven
 * sample album rows, all created through a ContextThemeWrapper for the chosen theme. The
 * constructors only read a default theme id and the row height; nothing is built until setTheme
 * stores the theme and scale and calls init. Every size read from resources is multiplied by
 * mScale. All touches go to a TouchDelagate instead of the children, and of its callbacks only
 * onFling acts, flipping a parent ViewAnimator to its next or previous child.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.jalmevia.photography.R;
import com.jalmevia.photography.touch.TouchDelagate;

public class ThemeView extends RelativeLayout implements TouchDelagate.OnTouchListener {

	/**
	 * Unscaled row height in pixels; FakeDataAdapter multiplies it by mScale on each bind.
	 */
	private int mListHeight;

	private LayoutInflater mInflater;

	private float mTitleBarTextSize;

	private float mTitleTextSize;

	private float mSummaryTextSize;

	private int mListBackground;

	private int mWindowBackgroundColor;

	private int mThemeId;

	private Animation mLeftOutAnim;

	private Animation mLeftInAnim;

	private Animation mRightOutAnim;

	private Animation mRightInAnim;

	/**
	 * Factor applied to every font size, bar height, row height and margin in the preview; 1
	 * leaves resource sizes unchanged.
	 */
	private float mScale = 1f;

	/**
	 * Parallel sample arrays indexed by row position; TITLES, TIMES and ICONS need at least as
	 * many entries as the adapter's count.
	 */
	private static final String[] TITLES = { "Camera pictures", "Picturen Lite", "Downloads", "Others", "Great photos", "Pretty photos",
			"Travel" };
	private static final String[] TIMES = { "2011/06/01 00:00", "2011/05/25 14:35", "2011/04/20 22:40", "2011/04/14 19:36",
			"2011/04/14 19:33", "2011/04/12 17:26", "2011/04/03 11:28" };
	private static final String[] COUNTS = { "194", "55", "20", "5", "8", "8", "10" };
	private static final int[] ICONS = { R.drawable.sample01, R.drawable.sample02, R.drawable.sample03, R.drawable.sample04,
			R.drawable.sample05, R.drawable.sample01, R.drawable.sample02 };

	private TouchDelagate mTouch;

	public ThemeView(Context context) {
		super(context);
		// Reads the first themeView attribute as the theme id, defaulting to Theme_Dark, and
		// recycles the TypedArray once it is read.
		TypedArray a = context.obtainStyledAttributes(R.styleable.themeView);
		mThemeId = a.getResourceId(0, R.style.Theme_Dark);
		a.recycle();
		mListHeight = context.getResources().getDimensionPixelSize(R.dimen.albumlist_layout_height);
	}

	public ThemeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.themeView);
		mThemeId = a.getResourceId(0, R.style.Theme_Dark);
		a.recycle();
		mListHeight = context.getResources().getDimensionPixelSize(R.dimen.albumlist_layout_height);
	}

	public ThemeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.themeView, defStyle, 0);
		mThemeId = a.getResourceId(0, R.style.Theme_Dark);
		a.recycle();
		mListHeight = context.getResources().getDimensionPixelSize(R.dimen.albumlist_layout_height);
	}

	/**
	 * This call builds the content; the scale given here applies to every size init computes.
	 */
	public void setTheme(int theme, float scale, String title) {
		mThemeId = theme;
		mScale = scale;
		init(getContext(), title);
	}

	private void init(Context context, String title) {
		// This view is the delegate's listener, so the callbacks below receive the gestures that
		// dispatchTouchEvent forwards.
		mTouch = new TouchDelagate(context, this, false, false);
		mLeftInAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		mLeftOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		mRightInAnim = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
		mRightOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_right_out);

		// The wrapper makes the theme attributes read next, and the views created below, resolve
		// against mThemeId instead of the host's theme.
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, mThemeId);
		TypedArray a = contextThemeWrapper.obtainStyledAttributes(null, R.styleable.Theme, mThemeId, 0);
		// Each theme attribute read here falls back to a resource default when the theme does not
		// define it.
		mListBackground = a.getResourceId(27, R.drawable.list_bkg_dark);
		// The dark and Android themes share the dark window color, the light theme uses white, and
		// any other theme gets black.
		if (mThemeId == R.style.Theme_Dark || mThemeId == R.style.Theme_Android) {
			mWindowBackgroundColor = R.color.window_backgound_color_dark;
		} else if (mThemeId == R.style.Theme_Light) {
			mWindowBackgroundColor = R.color.white;
		} else {
			mWindowBackgroundColor = R.color.black;
		}
		// Font sizes are read in pixels and scaled, e.g. a 24 px title at scale 0.5 becomes 12 px.
		mTitleBarTextSize = getResources().getDimensionPixelSize(R.dimen.themeItem_text_title_font) * mScale;
		mTitleTextSize = getResources().getDimensionPixelSize(R.dimen.themeItem_list_title_font) * mScale;
		mSummaryTextSize = getResources().getDimensionPixelSize(R.dimen.themeItem_list_summary_font) * mScale;
		int bottomBarLayoutHeight = a.getDimensionPixelSize(11,
				getResources().getDimensionPixelSize(R.dimen.bottombar_layout_height));
		int titleBarLayoutHeight = a.getDimensionPixelSize(7,
				getResources().getDimensionPixelSize(R.dimen.titlebar_layout_height));

		// Falls back to 0 when the theme names no title bar layout, which selects the plain
		// TitleBar below.
		int titleBarResourceId = a.getResourceId(46, 0);

		a.recycle();

		mInflater = LayoutInflater.from(contextThemeWrapper);

		ListView listview = null;
		RelativeLayout root = null;
		CommonControl titleBar = null;
		BottomBar bottomBar = null;

		root = new RelativeLayout(contextThemeWrapper);
		root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		addView(root);

		listview = new ListView(contextThemeWrapper);
		// Only the action bar layout gets an ActionBar with both extension buttons shown; any
		// other value uses a TitleBar.
		if (titleBarResourceId == R.layout.action_bar_layout) {
			titleBar = new ActionBar(contextThemeWrapper);
			((ActionBar) titleBar).setExtensionButton1Visible(View.VISIBLE);
			((ActionBar) titleBar).setExtensionButton2Visible(View.VISIBLE);
		} else {
			titleBar = new TitleBar(contextThemeWrapper);
		}
		// Ids 16 and 32 are what the list's BELOW and ABOVE rules refer to, so they must match the
		// values used in those rules.
		titleBar.setId(16);
		bottomBar = new BottomBar(contextThemeWrapper);
		bottomBar.setId(32);

		LayoutParams initParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		initParams.addRule(RelativeLayout.BELOW, 16);
		initParams.addRule(RelativeLayout.ABOVE, 32);
		listview.setLayoutParams(initParams);

		if (titleBar != null) {
			titleBar.setTitle(title);
			// The scaled pixel size is divided by scaledDensity, e.g. 12 px at scaledDensity 1.5
			// gives 8.
			titleBar.setTitleSize(mTitleBarTextSize / getResources().getDisplayMetrics().scaledDensity);
			// Bar heights are scaled like the fonts and truncated to whole pixels.
			initParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) (titleBarLayoutHeight * mScale));
			initParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			titleBar.setLayoutParams(initParams);
			root.addView(titleBar);
		}

		if (bottomBar != null) {
			bottomBar.setVisibility(BottomBar.VISIBLE);
			initParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) (bottomBarLayoutHeight * mScale));
			initParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomBar.setLayoutParams(initParams);
			root.addView(bottomBar);
		}

		if (listview != null) {
			if (mWindowBackgroundColor > 0) {
				listview.setBackgroundResource(mWindowBackgroundColor);
			}
			listview.setFadingEdgeLength(0);
			// Rows come from the sample adapter rather than real albums.
			listview.setAdapter(new FakeDataAdapter());
			root.addView(listview);
		}
	}

	/**
	 * Consumes every event without calling super, so the bars and the list never receive touches;
	 * before setTheme the delegate is null and events are simply swallowed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTouch != null) {
			mTouch.onTouchEvent(ev);
		}
		return true;
	}

	@Override
	public void onDoubleClick(MotionEvent e, float screenXPos, float screenYPos) {

	}

	@Override
	public void onMoveUp(MotionEvent e, boolean bothFingerTouchScreenAtTheSameTime) {

	}

	@Override
	public void onFlingUp(MotionEvent e) {

	}

	@Override
	public void onBeginPinchToZoom(MotionEvent e, float[] xyScreenPos) {

	}

	@Override
	public void onPinchToZoom(MotionEvent e, float[] xyScreenPos, float scaleChange) {

	}

	@Override
	public void onEndPinchToZoom() {

	}

	@Override
	public void onDown(MotionEvent e, float screenXPos, float screenYPos) {

	}

	@Override
	public void onMove(MotionEvent e, float deltaX, float deltaY) {

	}

	/**
	 * Negative velocityX means a leftward swipe, which shows the next child with the left-push
	 * animations; any other velocity shows the previous child with the right-push animations.
	 * Nothing happens unless the parent is a ViewAnimator.
	 */
	@Override
	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		ViewParent parent = getParent();
		if (parent instanceof ViewAnimator) {
			if (velocityX < 0) {
				((ViewAnimator) parent).setInAnimation(mLeftInAnim);
				((ViewAnimator) parent).setOutAnimation(mLeftOutAnim);
				((ViewAnimator) parent).showNext();
			} else {
				((ViewAnimator) parent).setInAnimation(mRightInAnim);
				((ViewAnimator) parent).setOutAnimation(mRightOutAnim);
				((ViewAnimator) parent).showPrevious();
			}
		}
	}

	@Override
	public void onSingleTapUp(MotionEvent e) {

	}

	@Override
	public void onLongPressed(MotionEvent e2) {

	}

	private class FakeDataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Seven rows, matching the length of the sample arrays.
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Margins are scaled only on a freshly inflated row, because a recycled row already
			// holds scaled margins and scaling again would shrink them further, e.g. 10 px to 5,
			// then to 2.
			boolean fresh = convertView == null;
			if (convertView == null) {
				// Inflated without a parent, so the row's layout params are set explicitly below.
				convertView = mInflater.inflate(R.layout.album_list_item, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.summary = (TextView) convertView.findViewById(R.id.summary);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set on every bind so each row uses the scaled height, e.g. 100 px at scale 0.5 gives
			// 50.
			AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, (int) (mListHeight * mScale));
			convertView.setLayoutParams(listParams);
			convertView.setBackgroundResource(mListBackground);

			if (holder.indicator != null) {
				RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) holder.indicator.getLayoutParams();
				if (fresh && imgParams != null) {
					imgParams.rightMargin = (int) (imgParams.rightMargin * mScale);
					holder.indicator.setLayoutParams(imgParams);
				}
				holder.indicator.setImageResource(R.drawable.indicator);
			}
			if (holder.title != null) {
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
				holder.title.setText(TITLES[position]);
			}
			if (holder.summary != null) {
				holder.summary.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) holder.summary.getLayoutParams();
				if (fresh && imgParams != null) {
					imgParams.topMargin = (int) (imgParams.topMargin * mScale);
					holder.summary.setLayoutParams(imgParams);
				}
				holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSummaryTextSize);
				holder.summary.setText(TIMES[position]);
			}
			if (holder.icon != null) {
				RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
				if (fresh && imgParams != null) {
					imgParams.leftMargin = (int) (imgParams.leftMargin * mScale);
					holder.icon.setLayoutParams(imgParams);
				}
				holder.icon.setImageResource(ICONS[position]);
			}
			return convertView;
		}
	}

	/**
	 * Keeps a row's child views in its tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView title;
		TextView count;
		TextView summary;
		ImageView icon;
		ImageView indicator;
	}

}
