/*
 * Builds and shows an information dialog for a Photo: thumbnail, an editable title, size,
 * resolution, MIME type, dates and video duration. For local JPEGs it adds EXIF make, model, white
 * balance and GPS position, with a reverse-geocoded place name and an embedded map. showInfo fills
 * one inflated layout, kept in mContentView and reused on later calls, and hides each row whose
 * value is missing. It then posts the actual dialog creation to the Handler. Coordinates go
 * through getExif, getLatLng and geoTagValidate, and the same check guards showOnMap and
 * changeToGoogleMap.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.LocalVideo;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UriPhoto;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;
import com.jalmevia.util.ReverseGeocoderTask;
import com.jalmevia.util.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Information {
    private static final String TAG = "Information";
	
	public interface OnInfoListener {
		public void onRename(String oldName, String newName, Photo image);
	}

    /**
     * A title edit is dropped whole if its inserted text holds any of these characters.
     */
    private static final char[] INVALID_CHAR = new char[] {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
    private static final String EMPTY_STRING = "";
    /**
     * Both this value and 0 are read as "no coordinate" by geoTagValidate.
     */
    private static final float INVALID_LATLNG = (float) 255.0;
    private static final String JPEG_MIME_TYPE = "image/jpeg";
    
    private Activity mContext;
    private Handler mHandler;
    private View mContentView;
    private DialogInterface.OnDismissListener mDismissListener;

    /**
     * True only for a two-element array where neither value equals 0 or 255. For example {25.03,
     * 0.0} fails, so a point exactly on the equator or prime meridian counts as missing.
     */
    private static boolean geoTagValidate(float[] latlong) {
        boolean isValid = false;
        isValid = (latlong != null) && (latlong.length == 2)
                && (latlong[0] != INVALID_LATLNG)
                && (latlong[0] != (float) 0.0)
                && (latlong[1] != INVALID_LATLNG)
                && (latlong[1] != (float) 0.0);
        return isValid;
    }
    
    public Information(Activity context, Handler handler) {
        this(context, handler, null);
    }

    /**
     * The dismiss listener may be null; then none is attached to the dialog.
     */
    public Information(Activity context, Handler handler, DialogInterface.OnDismissListener dimissListener) {
        mContext = context;
        mHandler = handler;
        mDismissListener = dimissListener;
    }
    
    /**
     * 顯示 Info Dialog
     * 
     * @param image 要顯示資訊的 Photo Object
     * @param icon thumbnail image <br>
     * 不需要的話可設為 Null，但這個 Info Dialog 顯示時會比較慢。
     * @param inputFocus 是否需要搶 Soft Input 的 Focus
     * @param listener
     * 
     * @throws DecodeFailException
     */
    public void showInfo(final Photo image, Bitmap icon, final boolean inputFocus, final OnInfoListener listener) 
    		throws DecodeFailException {
        // A null photo returns quietly and no dialog is posted.
        if (image == null) {
            return;
        }
        
        final Activity activity = mContext;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        // The layout is inflated once per Information object, and later showInfo calls fill the
        // same view again.
        if (mContentView == null) {
        	mContentView = View.inflate(activity, R.layout.information, null);
        }
        
        final View detailsView = mContentView;
        
        if (image.isLocal()) {
            hideOnlineDetails(detailsView);
        }
        
        if (!image.isVideo()) {
        	hideVideoDetails(detailsView);
        }
        
        ImageView imageView = (ImageView) detailsView
                .findViewById(R.id.details_thumbnail_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // When the caller gives no usable bitmap, a mini thumbnail is decoded here; if decoding
        // yields no Media, the image view is left empty.
        if (icon == null || icon.isRecycled()) {
        	Media m;
        	if (image.isVideo()) {
        		m = image.miniVideoThumbBitmap(activity);
        	} else {
        		m = image.miniThumbBitmap();
        	}
            icon = m != null ? m.mBitmap : null;
        }
        imageView.setImageBitmap(icon);
        
        final String title = image.getTitle();
        final boolean isUriPhoto = image instanceof UriPhoto;
        final EditText inputTitle = (EditText) detailsView.findViewById(R.id.details_image_title_input);
        if (inputTitle != null) {
            inputTitle.setText(title);
            // Returning null accepts the edit unchanged, which covers deletions where source is
            // empty. Returning the empty string discards the whole insertion, so pasting "a/b"
            // adds nothing.
            inputTitle.setFilters(new InputFilter[] { new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						android.text.Spanned dest, int dstart, int dend) {
					if (source == null || source.length() == 0) {
						return null;
					}
					for (char c : INVALID_CHAR) {
						if (source.toString().indexOf(c) >= 0) {
							return EMPTY_STRING;
						}
					}
					return source;
				}
			}});
            // UriPhoto titles cannot be edited: the input is hidden and the plain text view below
            // is shown instead.
            inputTitle.setVisibility(isUriPhoto ? View.GONE : View.VISIBLE);
            if (inputFocus && !isUriPhoto) {
                inputTitle.requestFocus();
                InputMethodManager service = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Without an input method service, showInfo stops here, before any dialog is
                // posted.
                if (service == null) {
                    return;
                }
                final InputMethodManager imeMgr = service;
                // Keep retrying until the soft keyboard is actually shown
                Runnable runnable = new Runnable() {
                    public void run() {
                        // The runnable posts itself again every 100 ms for as long as
                        // showSoftInput returns false.
                        boolean successed = imeMgr.showSoftInput(inputTitle, InputMethodManager.SHOW_FORCED);
                        if (!successed) {
                            inputTitle.postDelayed(this, 100);
                        }
                    }
                };
                inputTitle.postDelayed(runnable, 100);
            }
        }
        
        TextView titleText = (TextView) detailsView.findViewById(R.id.details_image_title_text);
        if (titleText != null) {
            titleText.setText(title);
            titleText.setVisibility(isUriPhoto ? View.VISIBLE : View.GONE);
        }

        String value = null;
        final long size = image.getSize();
        // A negative size gives the empty string, and that hides the size value below.
        value = size < 0 ? EMPTY_STRING : Formatter.formatFileSize(activity, size);
        if (EMPTY_STRING.equals(value)) {
            hideDetailsRow(detailsView, R.id.info_file_size_value);
        } else {
            TextView fileSizeView = (TextView) detailsView
                    .findViewById(R.id.info_file_size_value);
            fileSizeView.setText(value);
        }
        
        int width = 0;
        int height = 0;
        width = image.getWidth();
        height = image.getHeight();
        // Both dimensions must be positive, and they fill the info_dimension_x format with width
        // first, then height.
        value = width > 0 && height > 0
                ? String.format(activity.getString(R.string.info_dimension_x),
                        Integer.valueOf(width), Integer.valueOf(height)) : null;
        
        if (value != null) {
            setDetailsValue(detailsView, value, R.id.details_resolution_value);
        } else {
            hideDetailsRow(detailsView, R.id.details_resolution_row);
        }

        value = image.getMimeType();
        if (value != null && !EMPTY_STRING.equals(value)) {
            setDetailsValue(detailsView, value, R.id.info_file_type_value);
        } else {
            hideDetailsRow(detailsView, R.id.info_file_type_row);
        }
        value = EMPTY_STRING;
        
        // A timestamp of 0 means unknown. Known dates are formatted in the device's default time
        // zone.
        long dateTaken = image.getDateTaken();
        if (dateTaken != 0L) {
            Date date = new Date(dateTaken);
            SimpleDateFormat simpleformat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            value = simpleformat.format(date);
        }
        // This compares identity: value still holds the shared EMPTY_STRING constant unless a date
        // was formatted, so the row shows only for a real date.
        if (value != EMPTY_STRING) {
            setDetailsValue(detailsView, value, R.id.details_date_taken_value);
        } else {
            hideDetailsRow(detailsView, R.id.details_date_taken_row);
        }
        value = EMPTY_STRING;

        long dateModified = image.getDateModified();
        if (dateModified != 0L) {
            Date date = new Date(dateModified);
            SimpleDateFormat simpleformat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            value = simpleformat.format(date);
        }
        if (value != EMPTY_STRING) {
            setDetailsValue(detailsView, value, R.id.details_date_modified_value);
        } else {
            hideDetailsRow(detailsView, R.id.details_date_modified_row);
        }
        
        if (image.isVideo()) {
        	value = EMPTY_STRING;
        	// A video Photo is cast to LocalVideo to read its duration in milliseconds.
        	LocalVideo video = (LocalVideo) image;
        	long duration = video.getDuration();
        	if (duration > 0) {
        		// Minutes and seconds are formatted in UTC, with whole hours put in front:
        		// 3,725,000 ms (62 min 5 s) shows as 1:02:05.
        		SimpleDateFormat simpleformat = new SimpleDateFormat("mm:ss");
        		simpleformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        		// Under an hour there is no prefix, so 65,000 ms shows as 01:05.
        		value = (duration >= 3600000L ? (duration / 3600000L) + ":" : EMPTY_STRING)
        				+ simpleformat.format(new Date(duration));
        	}
        	if (value != EMPTY_STRING) {
        		setDetailsValue(detailsView, value, R.id.details_video_duration_value);
        	} else {
        		hideDetailsRow(detailsView, R.id.details_video_duration_row);
        	}
        }

        float[] latlng = null;
        // EXIF is read only for local JPEGs; every other photo has its make, model and
        // white-balance rows hidden and gets no coordinates.
        if (image.isLocal() && JPEG_MIME_TYPE.equals(image.getMimeType())) {
            ExifInterface exif = showExifInformation(image, detailsView, activity);
            latlng = getLatLng(exif);
        } else {
            hideExifInformation(detailsView);
        }

        // A final copy lets the click listeners below reach the coordinates.
        final float[] geoTag = latlng;
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = inputTitle.getText().toString();
                        String oriName = image.getTitle();
                        // An unchanged title just finishes the host Activity. A changed title goes
                        // to the listener, and the Activity stays open; with no listener, nothing
                        // happens.
                        if (newName.equals(oriName)) {
                            activity.finish();
                        } else if (listener != null) {
                            listener.onRename(oriName, newName, image);
                        }
                    }
                });
        
        // Cancel appears only for editable titles. If the layout has no map button, the map action
        // below later takes this negative slot and replaces Cancel.
        if (!isUriPhoto) {
            builder.setNegativeButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
        }
        // Location rows are also hidden while the dialog is opened for renaming.
        if (!geoTagValidate(geoTag) || inputFocus) {
            hideDetailsRow(detailsView, R.id.details_latitude_row);
            hideDetailsRow(detailsView, R.id.details_longitude_row);
            hideDetailsRow(detailsView, R.id.details_location_row);
            hideDetailsRow(detailsView, R.id.map_container);
        } else {
            View btn = detailsView.findViewById(R.id.show_on_map_btn);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsHelper.onEvent("action-info-showonmap");
                        changeToGoogleMap(activity, geoTag);
                        activity.finish();
                    }
                });
            } else {
                builder.setNegativeButton(
                        R.string.btn_show_on_map,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                changeToGoogleMap(mContext, geoTag);
                                activity.finish();
                            }
                        });
            }
        }
        
        // The dialog is built and shown on the Handler's thread, after all view setup above has
        // finished.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.info_panel_title).setView(detailsView);
                AlertDialog alert = builder.show(); 
                // The soft keyboard stays hidden unless the dialog was opened to edit the title.
                if (!inputFocus) {
                    alert.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                if (mDismissListener != null) {
                    alert.setOnDismissListener(mDismissListener);
                }
                // Cancelling with back or an outside touch finishes the host Activity, just like
                // the Cancel button.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.v(TAG, "cancel dialog");
                        activity.finish();
                    }
                });
            }
        });
    }
    
    private void hideOnlineDetails(View detailsView) {
        hideDetailsRow(detailsView, R.id.details_date_published_row);
        hideDetailsRow(detailsView, R.id.details_comment_count_row);
    }
    
    private void hideVideoDetails(View detailsView) {
    	hideDetailsRow(detailsView, R.id.details_video_duration_row);
    }
    
    /**
     * Only local photos are checked for EXIF coordinates; any other photo, or one without a valid
     * tag, gets a toast and no map.
     */
    public void showOnMap(Photo image) {
        float[] latlngs = null;
        if (image.isLocal()) {
            ExifInterface exf = getExif(image);
            latlngs = getLatLng(exf);
        }
        if (!geoTagValidate(latlngs)) {
            Toast.makeText(mContext, R.string.toast_msg_no_latlng, Toast.LENGTH_LONG).show();
            return;
        }
        changeToGoogleMap(mContext, latlngs);
    }

    public static void changeToGoogleMap(Activity context, float[] latlngs) {
        if (!geoTagValidate(latlngs)) {
            return;
        }
        String uri = "http://maps.google.com/maps?f=q&q=(" + latlngs[0] + "," + latlngs[1] + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        context.startActivity(intent);
    }

    private void hideExifInformation(View detailsView) {
        hideDetailsRow(detailsView, R.id.details_make_row);
        hideDetailsRow(detailsView, R.id.details_model_row);
        hideDetailsRow(detailsView, R.id.details_whitebalance_row);
    }
    
    /**
     * Fills the make, model, white-balance and location rows from EXIF. It returns the
     * ExifInterface so showInfo can read coordinates from it again, or null when no EXIF could be
     * read.
     */
    private ExifInterface showExifInformation(Photo image, View detailsView, Activity activity) {
        ExifInterface exifInterface = getExif(image);
        if (exifInterface == null) {
            hideExifInformation(detailsView);
            return null;
        }
        
        String value = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
        if (value != null) {
            setDetailsValue(detailsView, value, R.id.details_make_value);
        } else {
            hideDetailsRow(detailsView, R.id.details_make_row);
        }
        
        value = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
        if (value != null) {
            setDetailsValue(detailsView, value, R.id.details_model_value);
        } else {
            hideDetailsRow(detailsView, R.id.details_model_row);
        }
        
        value = getWhiteBalanceString(exifInterface);
        if (value == null || value.equals(EMPTY_STRING)) {
            hideDetailsRow(detailsView, R.id.details_whitebalance_row);
        } else {
            setDetailsValue(detailsView, value, R.id.details_whitebalance_value);
        }
        
        float[] latlngs = getLatLng(exifInterface);
        setLatLngDetails(detailsView, activity, latlngs);
        return exifInterface;
    }

    private String getWhiteBalanceString(ExifInterface exif) {
        String ret = EMPTY_STRING;
        // A missing tag reads as -1 and gives the empty string, which hides the row.
        int whiteBalance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
        if (whiteBalance == -1) {
            return ret;
        }
        switch (whiteBalance) {
        case ExifInterface.WHITEBALANCE_AUTO:
            ret = "Auto";
            break;
        case ExifInterface.WHITEBALANCE_MANUAL:
            ret = "Manual";
            break;
        // Any value other than auto or manual also gives the empty string.
        default:
            break;
        }
        return ret;
    }

    private float[] getLatLng(ExifInterface exf) {
        if (exf == null) {
            return null;
        }
        // getLatLong writes into this array only on success; otherwise it stays {0, 0}, which
        // geoTagValidate rejects, so the result is null.
        float[] result = new float[2];
        exf.getLatLong(result);
        if (!geoTagValidate(result)) {
            return null;
        }
        return result;
    }

    /**
     * The latitude and longitude text is set before validation. A valid pair then starts an
     * asynchronous reverse geocode, whose callback fills or hides the location row, and sets up
     * the map.
     */
    private void setLatLngDetails(View detailsView, Activity context, float[] latlngs) {
        if (latlngs != null) {
            setDetailsValue(detailsView, String.valueOf(latlngs[0]), R.id.details_latitude_value);
            setDetailsValue(detailsView, String.valueOf(latlngs[1]), R.id.details_longitude_value);
            if (!geoTagValidate(latlngs)) {
                hideLatLngDetails(detailsView);
                return;
            }
            // The weak reference lets the details view be freed if the dialog goes away before
            // geocoding finishes.
            UpdateLocationCallback cb = new UpdateLocationCallback(new WeakReference<View>(detailsView));
            Geocoder geocoder = new Geocoder(context);
            ReverseGeocoderTask rgTask = new ReverseGeocoderTask(geocoder, latlngs, cb);
            rgTask.execute();
            initMap(detailsView, latlngs);
            return;
        }
        
        hideLatLngDetails(detailsView);
    }

    private void hideLatLngDetails(View detailsView) {
        hideDetailsRow(detailsView, R.id.details_latitude_row);
        hideDetailsRow(detailsView, R.id.details_longitude_row);
        hideDetailsRow(detailsView, R.id.details_location_row);
        hideDetailsRow(detailsView, R.id.map_container);
    }

    private void initMap(View detailsView, float[] latlngs) {
        // Without a network connection, only the map is hidden; the coordinate rows stay.
        if (!Utils.isNetworkAvailable(mContext)) {
            hideDetailsRow(detailsView, R.id.map_container);
            return;
        }
        
        // GeoPoint takes microdegrees, so 25.033 becomes 25,033,000.
        GeoPoint point = new GeoPoint((int) (latlngs[0] * 1E6), (int) (latlngs[1] * 1E6));
        MapView mapView = (MapView) detailsView.findViewById(R.id.google_map);
        // Clears the pin from any earlier call, since the layout and its MapView are reused.
        mapView.removeAllViews();
        
        ImageView pin = new ImageView(mContext);
        pin.setImageResource(R.drawable.map_pin);
        pin.setClickable(false);
        // The pin is anchored by its bottom centre on the point, so its tip marks the location.
        mapView.addView(pin, new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT, point, Gravity.CENTER | Gravity.BOTTOM));
        
        mapView.getController().setCenter(point);
        mapView.getController().setZoom(15);
    }
    
    /**
     * Returns null for non-JPEG photos, photos with no data path, or files whose EXIF cannot be
     * read.
     */
    private ExifInterface getExif(Photo image) {
        ExifInterface exf = null;
        if (image == null || !JPEG_MIME_TYPE.equals(image.getMimeType())) {
            return exf;
        }
        try {
            String path = image.getDataPath();
            if (path != null) {
                exf = new ExifInterface(path);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read exif", e);
        }
        return exf;
    }
    
    private void setDetailsValue(View detailsView, String text, int valueId) {
        TextView locationValue = (TextView) detailsView.findViewById(valueId);
        locationValue.setText(text);
    }
    
    private void hideDetailsRow(View detailsView, int rowId) {
        detailsView.findViewById(rowId).setVisibility(View.GONE);
    }
    

    /**
     * Receives the reverse-geocoding result and writes it into the details view, if that view
     * still exists.
     */
    private class UpdateLocationCallback implements ReverseGeocoderTask.Callback {
        WeakReference<View> mView;
        
        public UpdateLocationCallback(WeakReference<View> view) {
            mView = view;
        }
        
        @Override
        public void onComplete(String result) {
            View detailsView = mView.get();
            if (detailsView != null) {
                // An empty result hides the location row; otherwise the place text is shown.
                if (!result.equals(EMPTY_STRING)) {
                    setDetailsValue(detailsView, result, R.id.details_location_value);
                } else {
                    hideDetailsRow(detailsView, R.id.details_location_row);
                }
            }
        }
        
    }
}
