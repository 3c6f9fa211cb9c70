/*
 * Shows a two-page notice in a ViewSwitcher, with a checkbox that writes the help-improve
 * analytics setting as soon as it is toggled. The close button is enabled only once the
 * "have_readed_agreement" preference is true. Paging in either direction sets it, and so does the
 * first back press while it is false, which pages forward instead of leaving. With the
 * "view_agreement" extra, the screen opens on the second page with the paging buttons hidden. An
 * analytics session is forced open in onStart and closed in onStop.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalmevia.photography.R;
import com.jalmevia.util.AnalyticsHelper;

public class UpdateNotifyActivity extends Activity {

	private AlertDialog mDialog;
	private ViewSwitcher mSwitcher;
	
	/**
	 * In-memory copy of the preference, reloaded in onResume and set in markAgreementHaveReaded;
	 * it decides whether back leaves the screen.
	 */
	private boolean mHaveReadedAgreement;
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.forceStartSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean isViewAgreement = getIntent().getBooleanExtra("view_agreement", false);
		
		setContentView(R.layout.update_notify_layout);
		
		mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
		
		TextView text = (TextView) findViewById(R.id.update_text);
		// Makes links in the update text clickable.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		CheckBox check = (CheckBox) findViewById(R.id.check_improve);
		boolean isHelp = AnalyticsHelper.isAgreeHelpImprove(this);
		check.setChecked(isHelp);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AnalyticsHelper.changeImproveSetting(UpdateNotifyActivity.this, isChecked);
			}
			
		});
		
		View next = findViewById(R.id.btn_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeToNextPage();
			}
			
		});
		
		View prev = findViewById(R.id.btn_prev);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeToPrevPage();
			}
			
		});
		
		View close = findViewById(R.id.btn_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		if (isViewAgreement) {
			prev.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			// Moves to the second page without marking the agreement as read.
			mSwitcher.showNext();
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return mDialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on every resume, so the enabled state survives restarts of the activity.
		mHaveReadedAgreement = pref.getBoolean("have_readed_agreement", false);
		
		View close = findViewById(R.id.btn_close);
		close.setEnabled(mHaveReadedAgreement);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.forceEndSession(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Records an analytics event with the checkbox state, then leaves; the exit uses the
		// notify_out animation and no enter animation.
		if (mHaveReadedAgreement) {
			CheckBox check = (CheckBox) findViewById(R.id.check_improve);
			boolean isHelp = check.isChecked();
			AnalyticsHelper.onEvent(isHelp ? "settings-help-improve_enable" : "settings-help-improve_disable");
			super.onBackPressed();
			overridePendingTransition(0, R.anim.notify_out);
		} else {
			// The first back press before reading pages forward and sets the flag, so a second
			// press leaves.
			changeToNextPage();
		}
	}
	
	/**
	 * Both paging directions count as reading the agreement.
	 */
	private void changeToNextPage() {
		mSwitcher.showNext();
		markAgreementHaveReaded();
	}
	
	private void changeToPrevPage() {
		mSwitcher.showPrevious();
		markAgreementHaveReaded();
	}
	
	private void markAgreementHaveReaded() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("have_readed_agreement", true);
		// commit() stores the flag synchronously before the close button is enabled.
		editor.commit();
		mHaveReadedAgreement = true;
		
		View close = findViewById(R.id.btn_close);
		close.setEnabled(mHaveReadedAgreement);
	}
}
