/*
 * Relays the incoming intent, with its extras, to UploadEditorActivity after adding account_type
 * set to this wrapper's fixed service name, then finishes so only the editor remains.
 */
package com.jalmevia.photography.activity.wrap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalmevia.photography.activity.UploadEditorActivity;

public class FacebookUploadWrap extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		intent.setClass(this, UploadEditorActivity.class);
		intent.putExtra("account_type", "facebook");
		this.startActivity(intent);
		this.finish();
	}

}
