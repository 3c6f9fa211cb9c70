/*
 * Shows four theme previews in a ViewAnimator and lets the user page through them with the bottom
 * bar arrows, then confirm with the title bar's right button. The launching intent supplies the
 * active theme value in "current_theme", which picks the first preview shown and is compared
 * against the tag of the preview on screen at confirm time. Picking a different theme opens a
 * restart warning. On OK, the chosen value is either returned to the caller as a result, or, when
 * "change_theme_req" is true, saved to the "theme" preference and the app is relaunched.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.jalmevia.photography.R;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ThemeView;

public class ThemeChooserActivity extends CommonActivity {
	
	/**
	 * Shrinks each preview relative to the display and is also passed to ThemeView; for example a
	 * 1080x1920 display gives 810 wide and 1920*0.75*0.8 = 1152 tall.
	 */
	private static final float SCALE = 0.75f;
	private ViewAnimator mSwitcher;
	
	private Animation mLeftInAnim;
	private Animation mLeftOutAnim;
	private Animation mRightInAnim;
	private Animation mRightOutAnim;
	
	/**
	 * Theme value from the "current_theme" extra, or null when absent; null matches no preview, so
	 * the first preview stays shown and any confirm leads to the dialog.
	 */
	private String mCurrentTheme;
	
	@Override
	protected void onStart() {
		super.onStart();
		onEvent("activity-theme");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonItem title = new CommonItem(R.id.title_bar, getString(R.string.title_theme_chooser), 
				mBackPrevIconResId, mCheckIconResId, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
			
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switcher is null only if the layout has no R.id.switcher, in which case
				// confirm simply closes.
				if (mSwitcher != null) {
					final View themeView = mSwitcher.getCurrentView();
					final String tag = (String)themeView.getTag();
					// Re-choosing the active theme closes without asking, since nothing would
					// change.
					if (tag == null || tag.equals(mCurrentTheme)) {
						finish();
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ThemeChooserActivity.this);
					builder.setTitle(R.string.alert_title_warning)
					.setMessage(R.string.alert_msg_app_restart)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (themeView != null) {
								if (tag != null) {
									// Decides the mode: false leaves saving to the caller, true
									// saves and restarts here.
									boolean isChangePrefRightAway = getIntent().getBooleanExtra("change_theme_req", false);
									if (!isChangePrefRightAway) {
										Intent intent = new Intent();
										intent.putExtra("choosen_theme", tag);
										// The caller receives the theme value under
										// "choosen_theme"; no preference is written in this
										// branch.
										setResult(Activity.RESULT_OK, intent);
									} else {
										onEvent("action-theme-choose", "theme_key", tag);
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThemeChooserActivity.this);
										SharedPreferences.Editor edit = prefs.edit();
										edit.putString("theme", tag);
										// commit() writes synchronously, so the value is stored
										// before the relaunched app reads it.
										edit.commit();
										// relaunch the app so the new theme is applied
										Intent i = getBaseContext().getPackageManager()
									             .getLaunchIntentForPackage(getBaseContext().getPackageName());
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}
								}
								// Runs in both modes, after the result is set or the relaunch
								// started.
								finish();
							}
						}
					}).setNegativeButton(R.string.btn_cancel, null);
					builder.show();
				} else {
					finish();
				}
			}
		});
		
		CommonItem bottom = new CommonItem(R.id.bottom_bar, null, mPrevIconResId, 
				mNextIconResId, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mSwitcher != null) {
							// Going back uses the right-push animations and going forward the
							// left-push ones; ViewAnimator wraps from the first child to the last
							// and back.
							mSwitcher.setInAnimation(mRightInAnim);
							mSwitcher.setOutAnimation(mRightOutAnim);
							mSwitcher.showPrevious();
						}
					}
					
				}, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mSwitcher != null) {
							mSwitcher.setInAnimation(mLeftInAnim);
							mSwitcher.setOutAnimation(mLeftOutAnim);
							mSwitcher.showNext();
						}
					}
					
				});
		
		setContentView(R.layout.theme_chooser, title, bottom);
		
		setBotBarImageBtnVisibility(true);
		setTitleBarRBtnVisible(true);
		showBotBarAlertMsg(R.string.alert_msg_choose_theme);
		
		mSwitcher = (ViewAnimator) findViewById(R.id.switcher);
		WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		int viewWidth = (int) ((float)width * SCALE);
		// The extra 0.8 leaves vertical room for the title and bottom bars.
		int viewHeight = (int) (((float)height * SCALE) * 0.8);
		
		mLeftInAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		mLeftOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		mRightInAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		mRightOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
		params.gravity = Gravity.CENTER;
		
		// Both arrays need at least four entries, in the order light, dark, black, android; the
		// same indexes fix the child order used below.
		String[] themesKey = getResources().getStringArray(R.array.theme_key);
		String[] themesVal = getResources().getStringArray(R.array.theme_value);
		ThemeView lightThemeView = new ThemeView(this);
		lightThemeView.setTheme(R.style.Theme_Light, SCALE, themesKey[0]);
		lightThemeView.setTag(themesVal[0]);
		
		ThemeView darkThemeView = new ThemeView(this);
		darkThemeView.setTheme(R.style.Theme_Dark, SCALE, themesKey[1]);
		darkThemeView.setTag(themesVal[1]);
		
		ThemeView blackThemeView = new ThemeView(this);
		blackThemeView.setTheme(R.style.Theme_Black, SCALE, themesKey[2]);
		blackThemeView.setTag(themesVal[2]);
		
		ThemeView androidThemeView = new ThemeView(this);
		androidThemeView.setTheme(R.style.Theme_Android, SCALE, themesKey[3]);
		androidThemeView.setTag(themesVal[3]);
		
		// Hides the R.id.back view inside the android preview only.
		View back = androidThemeView.findViewById(R.id.back);
		if (back != null)
			back.setVisibility(View.GONE);
		
		mCurrentTheme = getIntent().getStringExtra("current_theme");
		
		if (mSwitcher != null) {
			mSwitcher.addView(lightThemeView, params);
			mSwitcher.addView(darkThemeView, params);
			mSwitcher.addView(blackThemeView, params);
			mSwitcher.addView(androidThemeView, params);
			
			// If the value matches none of the four, the switcher keeps showing child 0.
			if (mCurrentTheme != null) {
				if (mCurrentTheme.equals(themesVal[0])) {
					mSwitcher.setDisplayedChild(0);
				} else if (mCurrentTheme.equals(themesVal[1])) {
					mSwitcher.setDisplayedChild(1);
				} else if (mCurrentTheme.equals(themesVal[2])) {
					mSwitcher.setDisplayedChild(2);
				} else if (mCurrentTheme.equals(themesVal[3])){
					mSwitcher.setDisplayedChild(3);
				}
			}
			
			// Returning true consumes every touch on the switcher, so previews change only through
			// the bottom bar buttons.
			mSwitcher.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					Log.e("CommonActivity", "onTouch " + event.getAction());
					return true;
				}
				
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Any configuration change forces portrait again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
}
