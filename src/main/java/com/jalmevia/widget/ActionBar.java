/*
 * Builds a title bar by inflating action_bar_layout into itself and configuring it from the
 * ActionBar styleable attributes. Every setter and getter looks up its child view by id on each
 * call instead of caching it. Image setters ignore non-positive ids and null bitmaps, and setting
 * an image also shows it. Some setters hide other parts: either extension button hides the right
 * button, and the title icon or clickable icon hides the left button, so the last call in a
 * sequence decides what shows.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevia.photography.R;

public class ActionBar extends CommonControl{

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.action_bar_layout, this, true);
		// Attributes are read by position, so these indices must match the declared attribute
		// order. A missing resource or dimension comes back as 0, which the checks below treat as
		// absent. Index 1 feeds extension button 1, index 3 the right button and index 2 extension
		// button 2.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBar, defStyle, 0);
		int leftButtonRes = typedArray.getResourceId(0, 0);
		int positiveButtonRes = typedArray.getResourceId(1, 0);
		int negativeButtonRes = typedArray.getResourceId(3, 0);
		int middleButtonRes = typedArray.getResourceId(2, 0);
		String title = typedArray.getString(4);
		float titleTextSize = typedArray.getDimension(7, 0);
		int iconRes = typedArray.getResourceId(5, 0);
		int indicatorIconRes = typedArray.getResourceId(6, 0);
		typedArray.recycle();
		
		// Each element is either configured or set GONE, so an element without an attribute takes
		// no layout space.
		if (leftButtonRes > 0) {
			setLeftButton(leftButtonRes);
		} else {
			setLeftButtonVisible(View.GONE);
		}
		
		// Order matters: the right button is set before the extension buttons, and setting either
		// of those hides it again, so when both attributes are present the right button ends up
		// GONE.
		if (negativeButtonRes > 0) {
			setRightButton(negativeButtonRes);
		} else {
			setRightButtonVisible(View.GONE);
		}
		
		if (positiveButtonRes > 0) {
			setExtensionButton1(positiveButtonRes);
		} else {
			setExtensionButton1Visible(View.GONE);
		}
		
		if (middleButtonRes > 0) {
			setExtensionButton2(middleButtonRes);
		} else {
			setExtensionButton2Visible(View.GONE);
		}
		
		if (title != null) {
			setTitle(title);
		}
		
		// Runs after the left button is set, and a set icon hides the left button, so the icon
		// wins over a left button attribute; the clickable icon below does the same.
		if (iconRes > 0) {
			setTitleIcon(iconRes);
		} else {
			setTitleIconVisible(View.GONE);
		}
		
		if (indicatorIconRes > 0) {
			setClickableIcon(indicatorIconRes);
		} else {
			setClickableIconVisible(View.GONE);
		}
		
		// The dimension is already in pixels, hence COMPLEX_UNIT_PX; setTitleSize instead uses the
		// one-argument setTextSize, which takes scaled pixels.
		if (titleTextSize > 0) {
			TextView text = (TextView)findViewById(R.id.title);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
		}
	}
	
	/**
	 * A non-positive id changes neither the image nor the visibility, because the helper ignores
	 * it and the visibility step is skipped.
	 */
	@Override
	public void setLeftButton(int drawableRes) {
		setImageResource((ImageButton)findViewById(R.id.btn_left), drawableRes);
		if (drawableRes > 0) {
			setLeftButtonVisible(View.VISIBLE);
		}
	}

	@Override
	public void setLeftButtonListener(OnClickListener listener) {
		setListener(findViewById(R.id.btn_left), listener);
	}

	@Override
	public void setLeftButtonVisible(int status) {
		setVisible(findViewById(R.id.left_btn_container), status);
	}

	@Override
	public void setRightButton(int drawableRes) {
		setImageResource((ImageButton)findViewById(R.id.btn_right), drawableRes);
		if (drawableRes > 0) {
			setRightButtonVisible(View.VISIBLE);
		}
	}

	@Override
	public void setRightButtonListener(OnClickListener listener) {
		setListener(findViewById(R.id.btn_right), listener);
	}

	@Override
	public void setRightButtonVisible(int status) {
		setVisible(findViewById(R.id.right_btn_container), status);
	}

	/**
	 * Showing extension button 1 hides the right button; a later setRightButton call makes the
	 * right button visible again beside it.
	 */
	@Override
	public void setExtensionButton1(int drawableRes) {
		setImageResource((ImageButton)findViewById(R.id.extension_btn_left), drawableRes);
		if (drawableRes > 0) {
			setExtensionButton1Visible(View.VISIBLE);
			setRightButtonVisible(View.GONE);
		}
	}

	@Override
	public void setExtensionButton1Listener(OnClickListener listener) {
		setListener(findViewById(R.id.extension_btn_left), listener);
	}

	@Override
	public void setExtensionButton1Visible(int status) {
		setVisible(findViewById(R.id.extension_left_btn_container), status);
	}

	@Override
	public void setExtensionButton2(int drawableRes) {
		setImageResource((ImageButton)findViewById(R.id.extension_right_btn), drawableRes);
		if (drawableRes > 0) {
			setExtensionButton2Visible(View.VISIBLE);
			setRightButtonVisible(View.GONE);
		}
	}

	@Override
	public void setExtensionButton2Listener(OnClickListener listener) {
		setListener(findViewById(R.id.extension_right_btn), listener);
	}

	@Override
	public void setExtensionButton2Visible(int status) {
		setVisible(findViewById(R.id.extension_right_btn_container), status);
	}

	/**
	 * A non-positive id leaves the title unchanged; otherwise the string is resolved and handed to
	 * setTitle(String), which ignores null.
	 */
	@Override
	public void setTitle(int stringRes) {
		if (stringRes > 0) {
			String title = getResources().getString(stringRes);
			setTitle(title);
		}
	}

	@Override
	public void setTitle(String title) {
		TextView text = (TextView)findViewById(R.id.title);
		if (title != null) {
			text.setText(title);
		}
	}
	
	@Override
	public void setTitleSize(float size) {
		TextView text = (TextView)findViewById(R.id.title);
		if (text != null) {
			text.setTextSize(size);
		}
	}

	@Override
	public void setTitleVisible(int status) {
		setVisible(findViewById(R.id.title), status);
	}

	/**
	 * Acts only on a positive id. Passing 0 does not hide an icon already shown; that needs
	 * setTitleIconVisible.
	 */
	@Override
	public void setTitleIcon(int drawableRes) {
		ImageView icon = (ImageView)findViewById(R.id.icon);
		if (icon != null && drawableRes > 0) {
			icon.setImageResource(drawableRes);
			setTitleIconVisible(VISIBLE);
			setLeftButtonVisible(GONE);
		}
	}

	@Override
	public void setTitleIcon(Bitmap bitmap) {
		ImageView icon = (ImageView)findViewById(R.id.icon);
		if (icon != null && bitmap != null) {
			icon.setImageBitmap(bitmap);
			setTitleIconVisible(VISIBLE);
			setLeftButtonVisible(GONE);
		}
	}

	@Override
	public void setTitleIconVisible(int status) {
		setVisible(findViewById(R.id.icon), status);
	}

	@Override
	public void setClickableIcon(int bitmapRes) {
		ImageButton icon = (ImageButton)findViewById(R.id.clickable_icon);
		if (icon != null && bitmapRes > 0) {
			icon.setImageResource(bitmapRes);
			setClickableIconVisible(VISIBLE);
			setLeftButtonVisible(GONE);
		}
	}

	@Override
	public void setClickableIcon(Bitmap bitmap) {
		ImageButton icon = (ImageButton)findViewById(R.id.clickable_icon);
		if (icon != null && bitmap != null) {
			icon.setImageBitmap(bitmap);
			setClickableIconVisible(VISIBLE);
			setLeftButtonVisible(GONE);
		}
	}

	@Override
	public void setClickableIconListener(OnClickListener listener) {
		ImageButton icon = (ImageButton)findViewById(R.id.clickable_icon);
		if (icon != null) {
			icon.setOnClickListener(listener);
		}
	}

	@Override
	public void setClickableIconVisible(int status) {
		setVisible(findViewById(R.id.clickable_icon), status);
	}

	private void setListener(View v, OnClickListener listener) {
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}
	
	/**
	 * Skips the call for a non-positive id, so the previous image stays in place.
	 */
	private void setImageResource(ImageButton b, int res) {
		if (res > 0 && b != null) {
			b.setImageResource(res);
		}
	}

	/**
	 * Enabled state goes to the button itself, while the visibility setters act on its container
	 * view.
	 */
	@Override
	public void setLeftButtonEnable(boolean enable) {
		setEnable(findViewById(R.id.btn_left), enable);
	}

	@Override
	public void setRightButtonEnable(boolean enable) {
		setEnable(findViewById(R.id.btn_right), enable);
	}

	@Override
	public void setExtensionButton1Enable(boolean enable) {
		setEnable(findViewById(R.id.extension_btn_left), enable);
	}

	@Override
	public void setExtensionButton2Enable(boolean enable) {
		setEnable(findViewById(R.id.extension_right_btn), enable);
	}

	@Override
	public void setClickableIconEnable(boolean enable) {
		setEnable(findViewById(R.id.clickable_icon), enable);
	}

	/**
	 * Getters return the live child found by id, or null if the inflated layout lacks it.
	 */
	@Override
	public View getLeftButton() {
		return findViewById(R.id.btn_left);
	}

	@Override
	public View getRightButton() {
		return findViewById(R.id.btn_right);
	}

	@Override
	public View getExtensionButton1() {
		return findViewById(R.id.extension_btn_left);
	}

	@Override
	public View getExtensionButton2() {
		return findViewById(R.id.extension_right_btn);
	}

	@Override
	public ImageView getTitleIcon() {
		return (ImageView)findViewById(R.id.icon);
	}

	@Override
	public ImageButton getClickableIcon() {
		return (ImageButton)findViewById(R.id.clickable_icon);
	}

}
