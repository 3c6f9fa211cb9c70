/*
 * Runs a bottom bar with a message area and two pairs of buttons, one pair showing images and one
 * showing text, all inflated from bottom_bar_layout. Messages go into a ViewAnimator: each new
 * string id is inflated into a fresh child and shown with push animations, and children pile up
 * until a posted runnable removes them all. mPrevTextResId holds the id on screen, skips repeats
 * and is reset to 0 whenever the area is cleared or hidden. Child views are looked up once and
 * cached, and the four Animation objects loaded at construction are shared by every element that
 * animates, so settings made on one apply to all.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.jalmevia.photography.R;

public class BottomBar extends RelativeLayout {
	
	protected static final String TAG = "BottomBar";
	
	/**
	 * Filled lazily by findTextRoot, so every message method calls that first.
	 */
	private ViewAnimator mTextRoot;
	
	private ImageButton mLeftImageButton;
	private ImageButton mRightImageButton;
	
	private Button mLeftButton;
	private Button mRightButton;
	
	/**
	 * Clears every message child; posted when the area is hidden or faded out, and cancelled by
	 * setView so a new message is not wiped.
	 */
	private Runnable mRemoveAllViews = new Runnable() {
		public void run() {
			findTextRoot();
			final ViewAnimator msgRoot = mTextRoot;
			msgRoot.removeAllViews();
		}
	};
	
	private LayoutInflater mInflater;
	
	/**
	 * Id of the message on screen, 0 when none.
	 */
	private int mPrevTextResId;
	
	public BottomBar(Context context) {
		this(context, null);
	}
	
	public BottomBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.bottom_bar_layout, this, true);
		init(context);
	}
	
	/**
	 * Loaded once in init and shared: the push pair animates the message area and the text
	 * buttons, the fade pair the image buttons.
	 */
	private Animation mPushoutAnim;
	private Animation mPushInAnim;
	private Animation mFadeOutAnim;
	private Animation mFadeInAnim;
	
	private void init(Context context) {
		if (mPushoutAnim == null) {
			mPushoutAnim = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
		}
		if (mPushInAnim == null) {
			mPushInAnim = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
		}
		
		if (mFadeOutAnim == null) {
			mFadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		}
		if (mFadeInAnim == null) {
			mFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		}
		
		mInflater = LayoutInflater.from(context);
	}
	
	private void findTextRoot() {
		if (mTextRoot == null) {
			mTextRoot  = (ViewAnimator)findViewById(R.id.bottom_bar_msg_container);
		}
	}
	
	public void setText(int stringRes) {
		setView(true, stringRes);
	}
	
	public void setWaitMessage(int stringRes) {
		setView(false, stringRes);
	}
	
	/**
	 * Returns early when stringRes equals the id on screen, so re-sending the same message
	 * restarts no animation; with nothing shown the id is 0, so a call with 0 does nothing.
	 */
	private void setView(boolean isText, int stringRes) {
		
		if (mPrevTextResId == stringRes) return;
		
		// setTextVisible posts mRemoveAllViews, so the removeCallbacks below must come after it;
		// it also cancels a delayed removal still pending from setTextAnimationGone, which would
		// otherwise wipe the new message.
		setTextVisible(true);
		mPrevTextResId = stringRes;
		
		findTextRoot();
		final ViewAnimator msgRoot = mTextRoot;
		msgRoot.removeCallbacks(mRemoveAllViews);
		
		// The new child is added after the current one and showNext moves to it, pushing the old
		// one out and the new one in.
		View v = isText ? initNewTextView(stringRes) : initWaitTextView(stringRes);
		
		msgRoot.addView(v);
		msgRoot.setInAnimation(mPushInAnim);
		msgRoot.setOutAnimation(mPushoutAnim);
		msgRoot.showNext(); 
	}
	
	private View initNewTextView(int stringRes) {
		final View v = mInflater.inflate(R.layout.bottom_bar_alert_msg_item, null, false);
		final TextView text = (TextView)v.findViewById(R.id.bottom_bar_alert_msg);
		final TextView shadow = (TextView)v.findViewById(R.id.bottom_bar_alert_msg_shadow);
		if (stringRes != 0) {
			text.setText(stringRes);
			shadow.setText(stringRes);
		}
		return v;
	}
	
	
	private View initWaitTextView(int stringRes) {
		final View v = mInflater.inflate(R.layout.bottom_bar_wait_msg_item, null, false);
		final TextView text = (TextView)v.findViewById(R.id.bottom_bar_wait_msg);
		final TextView shadow = (TextView)v.findViewById(R.id.bottom_bar_wait_msg_shadow);
		if (stringRes != 0) {
			text.setText(stringRes);
			shadow.setText(stringRes);
		}
		return v;
	}
	
	/**
	 * Switches to a blank child, since id 0 leaves its text unset, using whatever animations were
	 * last set, then removes all children after 500 ms. Resetting mPrevTextResId lets the same
	 * message be shown again later.
	 */
	public void setTextAnimationGone() {
		if (mPrevTextResId == 0) return;
		
		findTextRoot();
		
		final ViewAnimator msgRoot  = mTextRoot;
		mPrevTextResId = 0;
		msgRoot.addView(initNewTextView(0));
		msgRoot.showNext();
		msgRoot.postDelayed(mRemoveAllViews, 500);
	}
	
	/**
	 * Hiding also resets the id on screen. Either way a removal of all children is posted, so a
	 * direct call with true empties the area on the next pass of the message queue unless setView
	 * follows and cancels it.
	 */
	public void setTextVisible(boolean visible) {
		findTextRoot();
		final ViewAnimator msgRoot  = mTextRoot;
		msgRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) mPrevTextResId = 0;
		msgRoot.post(mRemoveAllViews);
	}
	
	private void findLeftImageButton() {
		if (mLeftImageButton == null) {
			mLeftImageButton = (ImageButton)findViewById(R.id.image_btn_left);
		}
	}
	
	public void setLeftImageButton(int imageRes) {
		findLeftImageButton();
		if (mLeftImageButton != null) {
			mLeftImageButton.setImageResource(imageRes);
		}
	}
	
	public ImageButton getLeftImageButton() {
		findLeftImageButton();
		return mLeftImageButton;
	}
	
	public ImageButton getRightImageButton() {
		findRightImageButton();
		return mRightImageButton;
	}
	
	/**
	 * Does nothing when the button is already in the requested state, with INVISIBLE counted as
	 * hidden; otherwise it sets visibility and enabled state together and runs a fade with
	 * fill-after so its end frame persists.
	 */
	public void setLeftImageButtonVisible(boolean visible) {
		findLeftImageButton();
		if (mLeftImageButton != null) {
			final ImageButton showingIcon = mLeftImageButton;
			int currentVisibility = showingIcon.getVisibility();
			if (currentVisibility == View.VISIBLE && visible) return;
			if ((currentVisibility == View.INVISIBLE || currentVisibility == View.GONE) && !visible) return;
			
			showingIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
			showingIcon.setEnabled(visible);
			
			final Animation anim1 = visible ? mFadeInAnim : mFadeOutAnim;
			anim1.setFillAfter(true);
			showingIcon.startAnimation(anim1);
			
		}
	}
	
	public void setLeftImageButtonEnable(boolean enable) {
		findLeftImageButton();
		ImageButton showingIcon = mLeftImageButton;
		if (showingIcon != null) {
			showingIcon.setEnabled(enable);
		}
		
	}
	
	public void setLeftImageButtonListener(View.OnClickListener listener) {
		findLeftImageButton();
		ImageButton showingIcon = mLeftImageButton;
		if (showingIcon != null) {
			showingIcon.setOnClickListener(listener);
		}
	}
	
	private void findRightImageButton() {
		if (mRightImageButton == null) {
			mRightImageButton = (ImageButton)findViewById(R.id.image_btn_right);
		}
	}
	
	public void setRightImageButton(int imageRes) {
		findRightImageButton();
		if (mRightImageButton != null) {
			mRightImageButton.setImageResource(imageRes);
		}
	}
	
	/**
	 * Same as the left image button, except the enabled state is left unchanged.
	 */
	public void setRightImageButtonVisible(boolean visible) {
		findRightImageButton();
		ImageButton actionButton = mRightImageButton;
		if (actionButton != null) {
			int currentVisibility = actionButton.getVisibility();
			if (currentVisibility == View.VISIBLE && visible) return;
			if ((currentVisibility == View.INVISIBLE || currentVisibility == View.GONE) && !visible) return;
			actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
			
			final Animation anim1 = visible ? mFadeInAnim : mFadeOutAnim;
			anim1.setFillAfter(true);
			actionButton.startAnimation(anim1);
			
		}
	}
	
	public void setRightImageButtonEnable(boolean enable) {
		findRightImageButton();
		ImageButton showingIcon = mRightImageButton;
		if (showingIcon != null) {
			showingIcon.setEnabled(enable);
		}
	}
	
	public void setRightImageButtonListener(View.OnClickListener listener) {
		findRightImageButton();
		ImageButton actionButton = mRightImageButton;
		if (actionButton != null) {
			actionButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * The text-button methods use the cached field with no null check, so the layout must contain
	 * btn_left and btn_right.
	 */
	private void findLeftButton() {
		if (mLeftButton == null) {
			mLeftButton = (Button)findViewById(R.id.btn_left);
		}
	}
	
	/**
	 * Sets the label and reapplies the bar's button text color on each call.
	 */
	public void setLeftButton(int textRes) {
		findLeftButton();
		Button actionButton = mLeftButton;
		actionButton.setText(textRes);
		actionButton.setTextColor(getResources().getColor(R.color.bottombar_button_text_color));
	}
	
	
	/**
	 * Same state check as the image buttons, but it animates with the shared push pair and first
	 * clears any listener on it; because the instance is shared with the message area, the
	 * fill-after set here stays set there too.
	 */
	public void setLeftButtonVisible(boolean visible) {
		findLeftButton();
		Button actionButton = mLeftButton;
		int currentVisibility = actionButton.getVisibility();
		if (currentVisibility == View.VISIBLE && visible) return;
		if ((currentVisibility == View.INVISIBLE || currentVisibility == View.GONE) && !visible) return;
		actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		Animation anim = visible ? mPushInAnim : mPushoutAnim;
		anim.setAnimationListener(null);
		anim.setFillAfter(true);
		actionButton.startAnimation(anim);
	}
	
	/**
	 * Changes visibility with no animation and no state check; enabled state is left as is.
	 */
	public void setLeftButtonVisibleNoAnim(boolean visible) {
		findLeftButton();
		mLeftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setLeftButtonEnable(boolean enable) {
		findLeftButton();
		mLeftButton.setEnabled(enable);
	}
	
	public void setLeftButtonListener(View.OnClickListener listener) {
		findLeftButton();
		mLeftButton.setOnClickListener(listener);
	}
	
	private void findRightButton() {
		if (mRightButton == null) {
			mRightButton = (Button)findViewById(R.id.btn_right);
		}
	}
	
	public void setRightButton(int textRes) {
		findRightButton();
		Button actionButton = mRightButton;
		actionButton.setText(textRes);
		actionButton.setTextColor(getResources().getColor(R.color.bottombar_button_text_color));
	}
	
	public void setRightButton(String text) {
		findRightButton();
		Button actionButton = mRightButton;
		actionButton.setText(text);
		actionButton.setTextColor(getResources().getColor(R.color.bottombar_button_text_color));
	}
	
	/**
	 * Unlike the left text button, this one also sets its enabled state to match visibility.
	 */
	public void setRightButtonVisible(boolean visible) {
		findRightButton();
		Button actionButton = mRightButton;
		int currentVisibility = actionButton.getVisibility();
		if (currentVisibility == View.VISIBLE && visible) return;
		if ((currentVisibility == View.INVISIBLE || currentVisibility == View.GONE) && !visible) return;
		actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		actionButton.setEnabled(visible);
		Animation anim = visible ? mPushInAnim : mPushoutAnim;
		anim.setAnimationListener(null);
		anim.setFillAfter(true);
		actionButton.startAnimation(anim);
	}
	
	public void setRightButtonVisibleNoAnim(boolean visible) {
		findRightButton();
		mRightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setRightButtonEnable(boolean enable) {
		findRightButton();
		mRightButton.setEnabled(enable);
	}
	
	public void setRightButtonListener(View.OnClickListener listener) {
		findRightButton();
		mRightButton.setOnClickListener(listener);
	}

}
