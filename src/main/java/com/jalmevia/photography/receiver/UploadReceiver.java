/*
 * Routes broadcasts to the upload service and the upload list screen. A connectivity change that
 * carries network info starts UploadService with upload_action 5 when the network is not connected
 * and 6 when it is. The retry action starts the service with no extras. Any other action with a
 * non-negative notification id cancels that notification and opens UploadListActivity in a new
 * task.
 */
package com.jalmevia.photography.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

import com.jalmevia.photography.activity.UploadListActivity;
import com.jalmevia.photography.service.UploadService;
import com.jalmevia.util.Log;

public class UploadReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkStateReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		Log.v(TAG, "received action " + action);
		if (action == null)
			return;
		
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// A connectivity broadcast without network info, or with null info, starts nothing.
			if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (info != null) {
					boolean isConnect = false;
					State state = info.getState();
					// Only CONNECTED counts as connected; states such as CONNECTING or
					// DISCONNECTED all lead to action 5.
					if (state == State.CONNECTED) {
						isConnect = true;
					}
					
					Intent i = new Intent(ctx, UploadService.class);
					
					if (isConnect == false) {
						Log.w(TAG, "There is no connectivity, stop service");
						i.putExtra("upload_action", 5);
					} else {
						i.putExtra("upload_action", 6);
					}
					
					ctx.startService(i);
				}
			}
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// do nothing
		} else if (action.equals("com.jalmevia.socialnetwork.action.RETRY_UPLOAD")) {
			Log.v(TAG, "Retry upload");
			Intent i = new Intent(ctx, UploadService.class);
			ctx.startService(i);
		} else {
			// The default of -1 means intents without the extra are ignored, while id 0 is still
			// handled.
			int notifyId = intent.getIntExtra("intent_notification_id", -1);
			if (notifyId >= 0) {
				Log.v(TAG, "received " + intent.getAction()+ " id " + notifyId);
				NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null)
					nm.cancel(notifyId);
				
				Intent startIntent = new Intent(ctx, UploadListActivity.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// NEW_TASK is required because the activity is started from a receiver context
				// rather than from an activity.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(startIntent);
			}
		}
	}
}
