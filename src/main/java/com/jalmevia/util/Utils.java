/*
 * Static helpers for a photo app: JPEG saving, network and roaming checks with a settings dialog,
 * SD card space queries, media scanner and CPU info probes, a version check against a remote text
 * file, array removal helpers, and screen orientation lock and release. Most methods are
 * independent and keep no state. The one shared state is the CRC-64 lookup table, which the static
 * initializer fills once when the class loads, before any call to crc64Long can read it.
 */
package com.jalmevia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

import com.jalmevia.photography.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Utils {
	
	/**
	 * Supplies a new, correctly typed array of the requested length. The second removeFromArray
	 * needs it because it cannot create a generic T[] itself.
	 */
	public interface OnInitializeListener<T> {
		T[] OnInitialize(int length);
	}
	
	/**
	 * Starting CRC register, all 64 bits set.
	 */
	private static final long INITIALCRC = -1L;
	private static final long POLY64REV = -7661587058870466123L;
	/**
	 * Guards the table build in the static block. It must be declared before that block so it
	 * already holds false when the block runs.
	 */
	private static boolean init = false;
	/**
	 * Filled by the static initializer. Static initializers run in source order, so this array
	 * exists before the block near the end writes into it.
	 */
	private static long[] CRCTable = new long[256];
	
	private static final boolean IS_DEBUG = false;
	
	private static final String SAMPLE_PATH = "sample_photo.jpg";
	private static final String SAMPLE_DIR = "/sdcard/.sample_photo_dir/";
	
	public static boolean saveBitmapToFile(String fullPath, Bitmap b) {
		// Uses the default JPEG quality of 85.
		return saveBitmapToFile(fullPath, b, 85);
	}
	
	/**
	 * Writes the bitmap as JPEG, replacing any existing file at fullPath. Returns false when the
	 * bitmap is null, compression fails, or any exception is thrown.
	 */
	public static boolean saveBitmapToFile(String fullPath, Bitmap b,
			int quality) {
		if (b == null) {
			Log.e("BitmapCompresser", "no bitmap to be saved");
			return false;
		}
		File file = new File(fullPath);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			if (!b.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
				Log.e("BitmapCompresser", "compress error");
				return false;
			}
			// Closing here and then clearing fos keeps the finally block from closing the stream a
			// second time on success. On the failure paths the stream stays open, and finally
			// closes it.
			fos.close();
			fos = null;
		} catch (Exception e) {
			Log.e("BitmapCompresser", "compress error", e);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		
		return true;
	}
	
	public static String getSamplePhotoPath() {
		return SAMPLE_DIR + SAMPLE_PATH;
	}
	
	/**
	 * Any listener passed as null is swapped for a default. The positive default opens the
	 * wireless settings screen, and the negative default just dismisses the dialog.
	 */
	public static void showNetworkUnavailableDialog(Context context,
			int iconResId, int titleResId, int msgId, int positiveBtnRes,
			int negativeBtnRes,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleResId).setIcon(iconResId).setMessage(msgId)
				.setPositiveButton(positiveBtnRes,
						null == positiveListener ? new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

								// Any failure to start the settings activity is ignored, so the
								// button then only closes the dialog.
								try {
									context.startActivity(intent);
								} catch (final Exception e) {
									// do nothing
								}
							}
						}
						: positiveListener)
				.setNegativeButton(
						negativeBtnRes,
						null == negativeListener ? new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}
						: negativeListener);

		builder.show();
	}
	
	/**
	 * Returns true only when the active network is CONNECTED and is Wi-Fi, WiMAX or mobile. For
	 * mobile it also requires isConnected(). Any other network type returns false, as does a
	 * missing manager or no active network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			Log.e("Network", "no ConnectivityManager");
		} else {
			// if anyone is connected to the network then return true;
			final NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.getState() == NetworkInfo.State.CONNECTED) {
					if (ni.getType() == ConnectivityManager.TYPE_WIFI
							|| ni.getType() == ConnectivityManager.TYPE_WIMAX
							|| (ni.getType() == ConnectivityManager.TYPE_MOBILE && ni
									.isConnected())) {
						return true;
					}
				}
			}
		}
		return false;
		
	}
	
	/**
	 * Table-driven CRC-64 over the string. A null or empty string gives 0, and there is no final
	 * XOR.
	 */
	public static final long crc64Long(final String in) {
		if (in == null || in.length() == 0)
			return 0;
		
		final int len = in.length();
		char c;
		
		long crc = INITIALCRC;
		
		for (int k = 0; k < len; ++k) {
			c = in.charAt(k);
			// Only the low 8 bits of each char reach the table index. With crc = -1 and 'A'
			// (0x41), the index is (0xFFFFFFFF ^ 0x41) & 0xff = 0xBE = 190. Then crc becomes
			// CRCTable[190] ^ (-1 >> 8). Because >> is an arithmetic shift, -1 >> 8 is still -1,
			// so the sign bit is copied into the top byte.
			crc = CRCTable[(((int) crc) ^ c) & 0xff] ^ (crc >> 8);
		}
		
		return crc;
	}
	
	/**
	 * check SD card status
	 * 
	 * @return true if SD card is mounted, false otherwise
	 */
	public static boolean sdCardStatusCheck() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 获取SD卡中可用内存
	 * 
	 * @return SD卡中可用内存，单位bytes
	 */
	public static long sdCardAvailableSizeCheck() {
		if (!sdCardStatusCheck())
			return 0;
		
		String file = Environment.getExternalStorageDirectory().toString();
		StatFs fs = new StatFs(file);
		// Free space is block size times available blocks. For example, 4096 bytes × 1000 blocks =
		// 4,096,000 bytes. When no card is mounted the method returns 0 instead.
		long size = fs.getBlockSize();
		long maxSize = fs.getAvailableBlocks();
		return size * maxSize;
	}
	
	/**
	 * 获取SD卡中总内存
	 * 
	 * @return SD卡内存总大小，单位bytes
	 */
	public static long sdCardTotalSizeCheck() {
		if (!sdCardStatusCheck())
			return 0;
		
		String file = Environment.getExternalStorageDirectory().toString();
		StatFs fs = new StatFs(file);
		long size = fs.getBlockSize();
		// Total size uses the full block count, not the free block count.
		long maxSize = fs.getBlockCount();
		return size * maxSize;
	}
	
	/**
	 * 按照系统所给的规则转换大小
	 * 
	 * @param context
	 * @param size
	 */
	public static String getSystemFormatSize(Context context, long size) {
		// Formats using the context's locale, for example a byte count shown in KB or MB.
		return android.text.format.Formatter.formatFileSize(context, size);
	}
	
	public static void memUsageTrace(String strFunction, String nameFunction) {
		
	}
	
	/**
	 * check if phone is roaming on a mobile network, if the active network is
	 * not a mobile network, return false
	 * 
	 * @param context
	 * @return true if the active mobile network is roaming
	 */
	public static boolean isNetworkRoaming(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			Log.w("ConnectiveUtl", "couldn't get connectivity manager");
		} else {
			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			if (activeNetwork != null
					&& activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				boolean isRoaming = activeNetwork.isRoaming();
				if (isRoaming) {
					Log.v("ConnectiveUtl", "network is roaming");
				} else {
					Log.v("ConnectiveUtl", "network is not roaming");
				}
				return isRoaming;
			} else {
				Log.v("ConnectiveUtl", "not using mobile network");
			}
		}
		return false;
	}
	
	/**
	 * Deletes depth first: files and subdirectories go before their parent, since a directory
	 * cannot be removed while it still has entries. Failures on children are not reported. They
	 * only surface if the final delete of path fails, and that delete alone sets the result.
	 */
	public static boolean deleteDirectory(final File path) {
		if (path.exists()) {
			final File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}
	
	/**
	 * Removes count items starting at start, in place, keeping the array length and returning the
	 * same array. Example: length 5, start 1, count 2 gives first 1 and last 3. Items 3 and 4
	 * shift down to 1 and 2, and slots 3 and 4 become null. So [a,b,c,d,e] becomes
	 * [a,d,e,null,null].
	 */
	public static <T> T[] removeFromArray(T[] array, int start, int count) {
		T[] children = array;
		final int childrenCount = children.length;
		
		// ensure that start and end are in range [0, childrenCount-1]
		final int first = Math.max(0, start);
		final int last = Math.min(childrenCount, first + count);
		
		// With count 0, or start at or past the end, nothing changes.
		if (first == last) {
			// do nothing
		} else if (last == childrenCount) {
			for (int i = first; i < last; i++) {
				children[i] = null;
			}
		} else {
			System.arraycopy(children, last, children, first, childrenCount
					- last);
			for (int i = childrenCount - (last - first); i < childrenCount; i++) {
				children[i] = null;
			}
		}
		return children;
	}
	
	/**
	 * Removes one element, shifting later ones down within the given array, then copies the first
	 * length-1 entries into the array the listener supplies. Example: [a,b,c,d] with index 1
	 * becomes [a,c,d,null], and the result is [a,c,d]. A null listener returns null and leaves the
	 * array untouched.
	 */
	public static <T> T[] removeFromArray(T[] array, int index,
			OnInitializeListener<T> listener) {
		Object newAry[] = null;
		if (listener == null)
			return (T[]) newAry;
		
		T[] children = array;
		final int childrenCount = children.length;
		if (index == childrenCount - 1) {
			children[childrenCount - 1] = null;
		} else if (index < 0 || index >= childrenCount) {
			throw new IndexOutOfBoundsException();
		} else {
			System.arraycopy(children, index + 1, children, index,
					childrenCount - index - 1);
			children[childrenCount - 1] = null;
		}
		
		newAry = listener.OnInitialize(children.length - 1);
		if (newAry == null)
			return (T[]) newAry;
		
		// Copies as many entries as the supplied array can hold, so the listener must return at
		// least length-1 slots.
		System.arraycopy(children, 0, newAry, 0, newAry.length);
		return (T[]) newAry;
	}
	
	/**
	 * A null or empty list gives null, not an empty array. Null elements are skipped, which leaves
	 * 0 in those slots.
	 */
	public static int[] convertIntegerAryToint(ArrayList<Integer> intAry) {
		if (intAry == null || intAry.size() <= 0) {
			return null;
		}
		int[] ret = new int[intAry.size()];
		Integer i;
		for (int p = 0; p < ret.length; p++) {
			i = intAry.get(p);
			if (i == null) {
				continue;
			}
			ret[p] = i;
		}
		return ret;
	}
	
	/**
	 * Reads the scanner URI's volume column. It reports true only when exactly one row exists and
	 * it names the external volume.
	 */
	public static boolean isMediaScannerScanning(Context c) {
		boolean result = false;
		Cursor cursor = query(c, MediaStore.getMediaScannerUri(),
				new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns null if there is no resolver or the provider throws UnsupportedOperationException,
	 * so callers must check for null.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			return resolver.query(uri, projection, selection, selectionArgs,
					sortOrder);
		} catch (UnsupportedOperationException ex) {
			return null;
		}
	}
	
	/**
	 * Runs cat on the kernel CPU file and collects its output in 1024-byte chunks, decoded with
	 * the default charset. Returns an empty string if the process cannot start or reading fails.
	 * The process is destroyed in finally whatever the result.
	 */
	public static String getCPUInfo() {
		String cpuInfo = "";
		Process process = null;
		InputStream is = null;
		
		try {
			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
			
			ProcessBuilder pb = new ProcessBuilder(args);
			
			process = pb.start();
			
			is = process.getInputStream();
			
			byte[] re = new byte[1024];
			int len;
			
			while ((len = is.read(re)) != -1) {
				cpuInfo += new String(re, 0, len);
			}
			
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		
		return cpuInfo;
	}
	
	public static Dialog createGetEditorDialog(final Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(R.string.alert_download_editor)
				.setTitle(R.string.alert_title_get_editor)
				.setPositiveButton(R.string.btn_go_market,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setNegativeButton(R.string.btn_cancel, null);
		return b.create();
	}
	
	/**
	 * Compares this package's versionCode with an integer read from a remote text file. Any
	 * difference, higher or lower, returns true. If the package lookup fails, the local version
	 * stays 0.
	 */
	public static boolean checkForUpdate(Context context) {
		int currVersion = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		URL url;
		HttpURLConnection conn = null;
        InputStream in = null;
    	int response = 0;
        String output = null;
        try {
            url = new URL("http://updates.example/version.htm");
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 30 seconds. A timeout surfaces as an
            // IOException and ends in false.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            in = conn.getInputStream();
                                  
            output = inputToString(in);
            // The whole body must be a bare integer. An empty body makes inputToString return
            // null, parseInt then throws NumberFormatException, and the method returns false.
            response = Integer.parseInt(output);
            if (response != currVersion) {
            	return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
        	e.printStackTrace();
        } finally {
        	if (in != null) {
        		try {
        			in.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
            conn.disconnect();
        }
        
        return false;
	}
	
	/**
	 * Reads the stream to its end and decodes it with the default charset. Returns null, not an
	 * empty string, when no bytes were read. The caller keeps ownership of the input stream.
	 */
	public static String inputToString(InputStream stream) throws IOException {
        ByteArrayOutputStream responseOutput = new ByteArrayOutputStream();
        byte[] bufferBytes = new byte[1024];
        int count = -1;
        int size = 0;
        try {
            while ((count = stream.read(bufferBytes)) > 0) {
                responseOutput.write(bufferBytes, 0, count);
                size += count;
            }
            if (size > 0) {
            	return responseOutput.toString();
            }
        } finally {
            if (responseOutput != null)
                responseOutput.close();
        }
        return null;
    }
	
	//--CRC64--//
	static
	{	
		// Builds the 256-entry reflected table: each byte value goes through 8 shift steps, XORing
		// in the polynomial when the low bit is 1. For example, entry 0 never has a low bit set
		// and stays 0.
		if (!init)
		{
			for (int table=0;table<256;table++) {
				long j = table;
				for (int k = 0;k < 8; k++) {
					final int b = (int)j & 1;
					if (b != 0) {
						j = (j >> 1) ^ POLY64REV;
					} else {
						j = j >> 1;
					}
				}
				CRCTable[table] = j;
			}
			init = true;
		}
	}
	
	/**
	 * Returns a Surface.ROTATION_* value. Where Display.getRotation is missing, it falls back to
	 * the older getOrientation.
	 */
	public static int getDeviceOrientation(Activity context) {
		final Display display = context.getWindowManager().getDefaultDisplay();
		int ori;
		try {
			ori = display.getRotation();
		} catch (NoSuchMethodError ex) {
			Log.w("", "NoSuchMethod Display.getRotation()");
			ori = display.getOrientation();
		}
		
		return ori;
	}
	
	/**
	 * Pins the activity to the orientation it shows now, choosing the reverse variant from the
	 * rotation. Example: portrait configuration at ROTATION_90 requests reverse portrait. Any
	 * other configuration value leaves the request unchanged.
	 */
	public static void lockScreenOrientation(Activity context) {
		if (context != null) {
			int ori = getDeviceOrientation(context);

			int requestOri = context.getResources().getConfiguration().orientation;
			if (requestOri == Configuration.ORIENTATION_LANDSCAPE) {
				if (ori == Surface.ROTATION_0 || ori == Surface.ROTATION_90) {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (ori == Surface.ROTATION_180 || ori == Surface.ROTATION_270) {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else if (requestOri == Configuration.ORIENTATION_PORTRAIT) {
				if (ori == Surface.ROTATION_0 || ori == Surface.ROTATION_270) {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (ori == Surface.ROTATION_180 || ori == Surface.ROTATION_90) {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
			}
		}
	}
	
	/**
	 * Undoes a lock. With useSettingOri, the preference "1" forces portrait, "2" forces landscape,
	 * and anything else, including the default "0", lets the system decide.
	 */
	public static void releaseScreenOrientation(Activity context, boolean useSettingOri) {
		if (context != null) {
			if (useSettingOri) {
				String defaultScreenOri = PreferenceManager.getDefaultSharedPreferences(context)
						.getString("default_screen_orientation", "0");
				if (defaultScreenOri.equals("1")) { // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (defaultScreenOri.equals("2")) { // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			} else {
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}
}
