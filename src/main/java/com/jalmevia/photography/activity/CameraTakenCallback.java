/*
 * Launches the system camera for a photo or video, first reserving a unique file name in a capture
 * directory, and returns that path to the caller. The caller passes the path back to showOption
 * together with the activity result. showOption checks the request code, the result and the file,
 * asks the media scanner to index the file, and opens PhotoReturnedActivity with the path or
 * VideoReturnedActivity with the returned URI. REQ_TAKEN_SHOT and REQ_TAKEN_VIDEO tie the two
 * halves together.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jalmevia.photography.R;
import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraTakenCallback {

	private static final boolean VERBOSE = false;
	private static final String TAG = "CameraTakenCallback";
	
	public static final String JPG = ".jpg";
	public static final String VIDEO_EXTENSION = ".3gp";
	/**
	 * 'IMG' is literal text and the rest is a timestamp to the second; a second capture in the same
	 * second gets a numbered name.
	 */
	public static final String FILE_FORMAT = "'IMG'_yyyyMMdd_HHmmss";
	
	public static final int REQ_TAKEN_SHOT = 5;
	public static final int REQ_TAKEN_VIDEO = 6; 
	
	private static final String DEFAULT_DIR = "/sdcard/.jalmevia/capture-returned/";
	
	/**
	 * Below API level 8 the bucket is DCIM/100MEDIA, otherwise DCIM/Camera, both under the
	 * external storage root.
	 */
	public static final String CAMERA_IMAGE_BUCKET_NAME = 
        Environment.getExternalStorageDirectory().toString()
        + (Build.VERSION.SDK_INT < 8 ? "/DCIM/100MEDIA" : "/DCIM/Camera");
	
	static {
		Log.i(TAG, "Camera path is " + CAMERA_IMAGE_BUCKET_NAME);
	}
	
	public String requestCameraTakenInVideoMode(Activity context, String dir) {
		return requestCameraTaken(context, dir, true);
	}
	
	public String requestCameraTaken(Activity context, String dir) {
		return requestCameraTaken(context, dir, false);
	}
	
	/**
	 * Checks that a unique video file can be created in the camera bucket, deletes the probe, and
	 * then delegates. The delegate picks its own name again, and that name is the path returned.
	 */
	public String requestCameraTakenInVideoMode(Activity context) {
		File cameraDir = new File(CAMERA_IMAGE_BUCKET_NAME);
		if (!cameraDir.exists()) {
			cameraDir.mkdirs();
		}
		String title = generateFilename(true);
		String filePath = CAMERA_IMAGE_BUCKET_NAME + "/" + title;
		File f = new File(filePath);
		// A taken name gets a numbered suffix before the extension. For example, IMG_<stamp>.3gp
		// becomes IMG_<stamp>_1.3gp, then _2, until a free name is found.
		for (int i = 1; f.exists(); i++) {
			filePath = CAMERA_IMAGE_BUCKET_NAME + "/" + title.replace(".", "_" + i + ".");
			f = new File(filePath);
		}
		try {
			if (!f.createNewFile()) {
				Log.e(TAG, "createNewFile " + filePath + " fail");
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException when createNewFile " + filePath, e);
		}
		f.delete();
		return requestCameraTaken(context , CAMERA_IMAGE_BUCKET_NAME, true);
	}
	
	public String requestCameraTaken(Activity context) {
		return requestCameraTaken(context, null, false);
	}
	
	public String requestCameraTaken(Activity context, String dir, boolean isVideo) {
		// A null or empty dir falls back to the camera bucket.
		if (TextUtils.isEmpty(dir)) {
			dir = CAMERA_IMAGE_BUCKET_NAME;
		}
		
		File cameraDir = new File(dir);
		if (!cameraDir.exists()) {
			cameraDir.mkdirs();
		}
		String title = generateFilename(isVideo);
		String filePath = dir + "/" + title;
		File f = new File(filePath);
		for (int i = 1; f.exists(); i++) {
			filePath = dir + "/" + title.replace(".", "_" + i + ".");
			f = new File(filePath);
		}
		try {
			// A false return from createNewFile aborts with null. An IOException is only logged,
			// and the path is still returned.
			if (!f.createNewFile()) {
				Log.e(TAG, "createNewFile " + filePath + " fail");
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException when createNewFile " + filePath, e);
		}
		Intent intent = new Intent();
		intent.setAction(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
		// Only photo captures pass the file as the 'output' extra for the camera to write into. A
		// video request has no output, so showOption reads the video's location from the result's
		// data URI.
		if (!isVideo) {
			Bundle extras = new Bundle();
			extras.putParcelable("output", Uri.fromFile(f));
			extras.putString("crop", null);
			intent.putExtras(extras);
		}
		int requestCode = isVideo ? REQ_TAKEN_VIDEO : REQ_TAKEN_SHOT;
		try {
			context.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Log.v(TAG, "There is no supported camera");
			Toast.makeText(context, R.string.toast_msg_no_support_camera, Toast.LENGTH_LONG).show();
		}
		return filePath;
	}
	
	private static String generateFilename(boolean isVideo) {
		long dateTaken = System.currentTimeMillis();
		Date date = new Date(dateTaken);
		SimpleDateFormat dateFormat = new SimpleDateFormat(FILE_FORMAT);
		String filename = dateFormat.format(date);
		return filename + (isVideo ? VIDEO_EXTENSION : JPG);
    }
	
	/**
	 * Returns true only when a follow-up activity was started. It returns false for other request
	 * codes, a non-OK result, an empty path, a missing file, or a video result without data.
	 */
	public boolean showOption(Activity context, int requestCode, int resultCode, Intent data, String filePath) {
		boolean opened = false;
		Log.e(TAG, "option who called ? " + context);
		if ((requestCode == REQ_TAKEN_SHOT || requestCode == REQ_TAKEN_VIDEO) && (resultCode == Activity.RESULT_OK)) {
			if (TextUtils.isEmpty(filePath)) {
				return false;
			}
			File f = new File(filePath);
			if (!f.exists()) {
				Log.e(TAG, filePath + "doesn't exists");
				return false;
			}
			// Asks the media scanner to index the new file.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(f));
			context.sendBroadcast(intent);
			
			Intent intentAction = new Intent();
			intentAction.setClass(context, (requestCode != REQ_TAKEN_VIDEO) ? PhotoReturnedActivity.class : VideoReturnedActivity.class);
			
			if (requestCode == REQ_TAKEN_VIDEO) {
				if (data == null) {
					return false;
				}
				Uri videoUri = data.getData();
				Log.i(TAG, "video uri " + videoUri);
				intentAction.setData(videoUri);
			} else {
				intentAction.putExtra("intent_file", filePath);
			}
			context.startActivity(intentAction);
			opened = true;
		}
		
		return opened;
	}
}
