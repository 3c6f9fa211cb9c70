/*
 * Builds a title bar by inflating a layout into itself, then implements the CommonControl setters
 * and getters by looking up the child views by id on each call, so no view references are kept in
 * fields. Each setter does nothing when its view is missing from the layout. The left button,
 * right button and two extension buttons are independent views. The one shared rule is that
 * showing an extension icon hides the right button, so the order of calls decides which of those
 * buttons ends up visible.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevia.photography.R;
import com.jalmevia.socialnetwork.util.TextUtils;

public class TitleBar extends CommonControl {

	public TitleBar(Context context) {
		this(context, null, 0);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflating with attachToRoot true adds the layout's children directly under this view, which
	 * is what lets every later findViewById call reach them. The one- and two-argument
	 * constructors pass a defStyle of 0 to this one.
	 */
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.title_bar_layout, this, true);
	}

	@Override
	public void setLeftButton(int resId) {
		// The button is forced VISIBLE as well as given its image, so this also undoes an earlier
		// call that hid it.
		ImageButton btn = findViewById(R.id.title_left_btn);
		if (btn != null) {
			btn.setVisibility(VISIBLE);
			btn.setImageResource(resId);
		}
	}

	@Override
	public void setLeftButtonListener(OnClickListener listener) {
		ImageButton btn = findViewById(R.id.title_left_btn);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
	}

	@Override
	public void setLeftButtonVisible(int visible) {
		setVisible(findViewById(R.id.title_left_btn), visible);
	}

	@Override
	public void setRightButton(int resId) {
		// Because this sets VISIBLE, calling it after an extension button setter shows the right
		// button again, even though that setter had hidden it.
		ImageButton btn = findViewById(R.id.title_right_btn);
		if (btn != null) {
			btn.setVisibility(VISIBLE);
			btn.setImageResource(resId);
		}
	}

	@Override
	public void setRightButtonListener(OnClickListener listener) {
		ImageButton btn = findViewById(R.id.title_right_btn);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
	}

	@Override
	public void setRightButtonVisible(int visible) {
		setVisible(findViewById(R.id.title_right_btn), visible);
	}

	@Override
	public void setExtensionButton1(int resId) {
		ImageButton btn = findViewById(R.id.extension_btn_left);
		if (btn != null) {
			// Only a positive resId has any effect. For example, setExtensionButton1(0) leaves
			// this button unchanged and leaves the right button visible.
			if (resId > 0) {
				btn.setVisibility(VISIBLE);
				btn.setImageResource(resId);
				// an extension button takes the place of the right button
				ImageButton rightbtn = findViewById(R.id.title_right_btn);
				if (rightbtn != null) {
					rightbtn.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void setExtensionButton1Listener(OnClickListener listener) {
		ImageButton btn = findViewById(R.id.extension_btn_left);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
	}

	@Override
	public void setExtensionButton1Visible(int visible) {
		setVisible(findViewById(R.id.extension_btn_left), visible);
	}

	@Override
	public void setExtensionButton2(int resId) {
		// Same as the first extension button, but with its own view. Either extension setter alone
		// is enough to hide the right button.
		ImageButton btn = findViewById(R.id.extension_btn_right);
		if (btn != null) {
			if (resId > 0) {
				btn.setVisibility(VISIBLE);
				btn.setImageResource(resId);
				// an extension button takes the place of the right button
				ImageButton rightbtn = findViewById(R.id.title_right_btn);
				if (rightbtn != null) {
					rightbtn.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void setExtensionButton2Listener(OnClickListener listener) {
		ImageButton btn = findViewById(R.id.extension_btn_right);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
	}

	@Override
	public void setExtensionButton2Visible(int visible) {
		setVisible(findViewById(R.id.extension_btn_right), visible);
	}

	@Override
	public void setTitle(String strTitle) {
		TextView tv = findViewById(R.id.title_text);
		TextView tvShadow = findViewById(R.id.title_text_shadow);
		// Both the main and the shadow text view must exist, or neither is updated. This keeps the
		// two texts matching.
		if (tv != null && tvShadow != null) {
			// A title that TextUtils.isEmpty reports as empty is ignored, so the previous title
			// stays. For example, setTitle("") leaves the old text showing.
			if (!TextUtils.isEmpty(strTitle)) {
				tv.setText(strTitle);
				tvShadow.setText(strTitle);
			}
		}
	}

	@Override
	public void setTitle(int resId) {
		// getString throws Resources.NotFoundException for an id with no string resource, before
		// setTitle(String) is reached.
		String str = getResources().getString(resId);
		setTitle(str);
	}

	@Override
	public ImageView getTitleIcon() {
		return null;
	}

	@Override
	public void setTitleIcon(int resId) {
	}

	@Override
	public void setTitleIcon(Bitmap bitmap) {
	}

	@Override
	public void setTitleIconVisible(int visible) {
	}

	@Override
	public ImageButton getClickableIcon() {
		return null;
	}

	@Override
	public void setClickableIcon(int resId) {
	}

	@Override
	public void setClickableIcon(Bitmap bitmap) {
	}

	@Override
	public void setClickableIconListener(OnClickListener listener) {
	}

	@Override
	public void setClickableIconVisible(int visible) {
	}

	@Override
	public void setTitleVisible(int visible) {
		TextView tv = findViewById(R.id.title_text);
		TextView tvShadow = findViewById(R.id.title_text_shadow);
		// Unlike setTitle, each text view here is handled separately, so one can change even if
		// the other is missing.
		if (tv != null) {
			tv.setVisibility(visible);
		}
		if (tvShadow != null) {
			tvShadow.setVisibility(visible);
		}
	}

	@Override
	public void setTitleSize(float size) {
		TextView tv = findViewById(R.id.title_text);
		TextView tvShadow = findViewById(R.id.title_text_shadow);
		if (tv != null) {
			tv.setTextSize(size);
		}
		if (tvShadow != null) {
			tvShadow.setTextSize(size);
		}
	}

	@Override
	public void setLeftButtonEnable(boolean enable) {
		setEnable(findViewById(R.id.title_left_btn), enable);
	}

	@Override
	public void setRightButtonEnable(boolean enable) {
		setEnable(findViewById(R.id.title_right_btn), enable);
	}

	@Override
	public void setExtensionButton1Enable(boolean enable) {
		setEnable(findViewById(R.id.extension_btn_left), enable);
	}

	@Override
	public void setExtensionButton2Enable(boolean enable) {
		setEnable(findViewById(R.id.extension_btn_right), enable);
	}

	@Override
	public void setClickableIconEnable(boolean enable) {
	}

	@Override
	public View getLeftButton() {
		// These getters return findViewById's result directly, which is null when the layout has
		// no view with that id.
		return findViewById(R.id.title_left_btn);
	}

	@Override
	public View getRightButton() {
		return findViewById(R.id.title_right_btn);
	}

	@Override
	public View getExtensionButton1() {
		return findViewById(R.id.extension_btn_left);
	}

	@Override
	public View getExtensionButton2() {
		return findViewById(R.id.extension_btn_right);
	}
}
