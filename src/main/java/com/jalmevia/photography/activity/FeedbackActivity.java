/*
 * Shows a feedback web page in a WebView with JavaScript turned on, and covers each page load with
 * a progress dialog that the Activity manages. The WebViewClient's page-start and page-finish
 * callbacks call showWaitDialog and hideWaitDialog. Both use the same dialog id, so onCreateDialog
 * builds the ProgressDialog on the first show and the Activity reuses it for later loads.
 */
package com.jalmevia.photography.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalmevia.photography.R;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ProgressDialog;

public class FeedbackActivity extends CommonActivity {
	
	private static final String URL = "http://photoapp-feedback.example/clients/widgets/YOUR_WIDGET_ID.html";
	
	private WebView mWebView;
	
	/**
	 * One id ties together showDialog, dismissDialog and the branch in onCreateDialog; changing it
	 * in one place only would make the dismiss miss the dialog.
	 */
	private static final int MSG_SHOW_WAIT_DIALOG = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonItem title = new CommonItem(R.id.title_bar, 
				getString(R.string.title_feedback), 0, 0, null, null);
		CommonItem bottom = new CommonItem(R.id.bottom_bar, null, 0, 0, null, null);
		
		setContentView(R.layout.facebook_login_layout, title, bottom);
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = mWebView.getSettings();
		// Scripts on the loaded page run only with this setting on.
		webSettings.setJavaScriptEnabled(true);
		
		// With a client set, links open inside this WebView instead of another app, and the page
		// start and finish hooks drive the wait dialog.
		mWebView.setWebViewClient(new FeedbackWebClient());
		
		mWebView.loadUrl(URL);
		
	}
	
	class FeedbackWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("CommonActivity", "onPageStarted " + url);
			super.onPageStarted(view, url, favicon);
			showWaitDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("CommonActivity", "onPageFinished " + url);
			super.onPageFinished(view, url);
			hideWaitDialog();
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the wait-dialog id builds a dialog here; any other id goes to the superclass.
		if (id == MSG_SHOW_WAIT_DIALOG) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.msg_load_wait));
			return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	public void showWaitDialog() {
		try {
			showDialog(MSG_SHOW_WAIT_DIALOG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * dismissDialog throws when no dialog with this id was ever shown, so the catch stops a stray
	 * page-finish from crashing the Activity.
	 */
	public void hideWaitDialog() {
		try {
			dismissDialog(MSG_SHOW_WAIT_DIALOG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
