/*
 * Offers actions for an image file whose path arrives in the FILE extra: preview, upload to one of
 * four services, share, set as, or ignore. onCreate only posts MSG_SET_ADAPTER, and the handler
 * then builds the layout and the list once onCreate has returned. A list position maps straight to
 * an OPTION_* constant, so the order of R.array.action_list must match them. An upload is started
 * for a result, and RESULT_OK from it is passed back. Share and set-as finish with RESULT_OK after
 * launching the chosen target.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.photography.R;
import com.jalmevia.photography.data.UploadAlbum;
import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;
import com.jalmevia.widget.SpreadManager;

import java.io.File;

public class PhotoReturnedActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private static final String TAG = "PhotoReturnedActivity";
	
	private static final int MSG_SET_ADAPTER = 0;
	
	/**
	 * The OPTION_* values are list positions 0 to 7 and are compared directly with the clicked
	 * position.
	 */
	private static final int OPTION_PREVIEW = 0;

	private static final int OPTION_UPLOAD_FB = 1;
	
	private static final int OPTION_UPLOAD_TWITTER = 2;

	private static final int OPTION_UPLOAD_PICASA = 3;
	
	private static final int OPTION_UPLOAD_FLICKR = 4;
	
	private static final int OPTION_SHARE = 5;
	
	private static final int OPTION_SETAS = 6;
	
	private static final int OPTION_IGNORE = 7;
	
	private static final String JPEG_MIME_TYPE = "image/jpeg";
	
	/**
	 * A request code, compared only in onActivityResult, so sharing the number 6 with OPTION_SETAS
	 * does no harm.
	 */
	private static final int REQ_UPLOAD = 6;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SET_ADAPTER) {
				setContentView(R.layout.photo_return_layout);
				mFilePath = getIntent().getStringExtra(KeyValueSets.IntentKey.FILE);
				// Without a path no action can work, so the activity closes before the list is
				// built.
				if (mFilePath == null) {
					finish();
					return;
				}
				mSpreadManager = new SpreadManager(PhotoReturnedActivity.this);
				mActionList = (ListView) findViewById(R.id.action_list);
				mImage = (ImageView) findViewById(R.id.uploaded_photo);
				View v = findViewById(R.id.divider);
				// The image and divider stay hidden, so the action list is the only visible
				// content.
				mImage.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				String[] options = getResources().getStringArray(R.array.action_list);
				ActionAdapter adapter = new ActionAdapter(PhotoReturnedActivity.this, options);
				mActionList.setAdapter(adapter);
				mActionList.setOnItemClickListener(PhotoReturnedActivity.this);
				mActionList.setVisibility(View.VISIBLE);
			}
		}
		
	};

	private ListView mActionList;
	
	private SpreadManager mSpreadManager;
	
	private String mFilePath;
	
	private ImageView mImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Setup is deferred to the message queue and happens in the handler above.
		mHandler.sendEmptyMessage(MSG_SET_ADAPTER);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Drops a pending setup message so it cannot build views for a destroyed activity.
		mHandler.removeMessages(MSG_SET_ADAPTER);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful upload is passed back and closes this screen. A cancelled upload
		// leaves the list open for another choice.
		if (requestCode == REQ_UPLOAD && resultCode == RESULT_OK) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// DetailsActivity gets the path as an extra and an UploadAlbum wrapping it through the
		// temp space under ALBUM.
		if (pos == OPTION_PREVIEW) {
			AnalyticsHelper.onEvent("menu-return-preview");
			Intent intent = new Intent();
			intent.setClass(this, DetailsActivity.class);
			intent.putExtra(KeyValueSets.IntentKey.PREVIEW_REQ, true);
			intent.putExtra(KeyValueSets.IntentKey.FILE, mFilePath);
			UploadAlbum album = new UploadAlbum(mFilePath);
			ActivityTempSpace.tempSave(KeyValueSets.IntentKey.ALBUM, album);
			startActivity(intent);
		} else if (pos >= OPTION_UPLOAD_FB && pos <= OPTION_UPLOAD_FLICKR) {
			AnalyticsHelper.onEvent(pos == OPTION_UPLOAD_FB ? "menu-return-upload_fb" : (pos == OPTION_UPLOAD_PICASA ? "menu-return-upload_picasa" : (pos == OPTION_UPLOAD_TWITTER ? "menu-return-upload_twitter" : "menu-return-upload_flickr")));
			Intent intent = new Intent();
			intent.setClass(this, UploadEditorActivity.class);
			intent.putExtra(KeyValueSets.IntentKey.FILE, mFilePath);
			UploadAlbum album = new UploadAlbum(mFilePath);
			ActivityTempSpace.tempSave(KeyValueSets.IntentKey.UPLOAD_ALBUM, album);
			String host = null;
			if (pos == OPTION_UPLOAD_FB) {
				host = "facebook";
			} else if (pos == OPTION_UPLOAD_PICASA) {
				host = "picasa";
			} else if (pos == OPTION_UPLOAD_TWITTER) {
				host = "twitter";
			} else if (pos == OPTION_UPLOAD_FLICKR) {
				host = "flickr";
			}
			if (!TextUtils.isEmpty(host)) {
				intent.putExtra(KeyValueSets.IntentKey.ACCOUNT_TYPE, host);
			}
			startActivityForResult(intent, REQ_UPLOAD);
		} else if (pos == OPTION_SHARE) {
			AnalyticsHelper.onEvent("menu-return-share");
			mSpreadManager.showShareChooser(SpreadManager.SHARE_MODE_SINGLE, 0, 0, new SpreadManager.OnShareItemClickListener() {

				@Override
				public void onClick(Intent intent, int shareMode) {
					// The file is attached as a stream and always labelled JPEG, whatever its
					// extension.
					intent.putExtra(Intent.EXTRA_STREAM, getFileUri());
					intent.setType(JPEG_MIME_TYPE);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				}
				
			});
		} else if (pos == OPTION_SETAS) {
			AnalyticsHelper.onEvent("menu-return-setas");
			mSpreadManager.showSetasChooser(new SpreadManager.OnShareItemClickListener() {

				@Override
				public void onClick(Intent intent, int shareMode) {
					// Set-as passes the file as the intent's data rather than as a stream.
					intent.setDataAndType(getFileUri(), JPEG_MIME_TYPE);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				}
				
			});
		} else if (pos == OPTION_IGNORE) {
			AnalyticsHelper.onEvent("menu-return-ignore");
			finish();
		}
	}
	
	/**
	 * Returns null for an empty path; otherwise returns a file URI built from mFilePath.
	 */
	private Uri getFileUri() {
		return TextUtils.isEmpty(mFilePath) ? null : Uri.fromFile(new File(mFilePath));
	}

	/**
	 * Deletes the file at mFilePath if it exists; an empty path does nothing.
	 */
	private void ignoreData() {
		if (!TextUtils.isEmpty(mFilePath)) {
			File f = new File(mFilePath);
			if (f.exists()) {
				Log.v(TAG, "delete file " + mFilePath);
				f.delete();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Adapter over the action-title array. Each item id equals its position, which matches the
	 * position-based dispatch in onItemClick.
	 */
	class ActionAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		private String[] mData;

		private ActionAdapter(Context c, String[] data) {
			mInflater = LayoutInflater.from(c);
			mData = data;
		}
		
		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public Object getItem(int position) {
			return mData[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only their text1 label is replaced.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.action_list_item, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.text1);
			title.setText(getItem(pos).toString());
			return convertView;
		}
		
	}
	
}
