/*
 * Stores social-network accounts in the users table of SocialNetworkProvider and tracks which
 * account name is active. Accounts are keyed by service type plus user id. Both saveUser variants
 * look up that pair first, then insert a new row or, only when isUpdate is set, overwrite the
 * existing one. Lookups turn cursor rows into User objects and close the cursor on every path.
 * deleteUserAndInfo removes the account row and, when asked, the account's upload records, a
 * database file named after the user id, and its cache directory. Every public instance method is
 * synchronized on the single instance.
 */
package com.jalmevia.photography.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.jalmevia.photography.data.User;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserManager {
	private static final String TAG = "UserManager";
	
	private static volatile UserManager sInstance;
	
	/**
	 * Static and volatile, but it is read and written only through the synchronized accessors
	 * below.
	 */
	private static volatile String mActiveAccount;

	private UserManager() {
		
	}
	
	public static synchronized UserManager instance() {
		if (sInstance == null) {
			sInstance = new UserManager();
		}
		
		return sInstance;
	}
	
	public synchronized void setActiveUser(String account) {
		mActiveAccount = account;
	}
	
	public synchronized String getActiveUser() {
		return mActiveAccount;
	}
	
	/**
	 * Marks the fixed social-user database name as the active account.
	 */
	public synchronized void setActiveUserToUserDB() {
		setActiveUser("JalmeViaSocialUser.db");
	}
	
	/**
	 * Returns 0 without querying for a null or unauthenticated user. Rows are matched by uid
	 * alone, not service, so the same uid stored under two services gets both rows updated.
	 */
	public synchronized int updateUser(Context ctx, User user) {
		if (user == null || !user.mIsAuthenticated) {
			Log.e(TAG, "Save user fail because of null User object or non-authenticated user");
			return 0;
		}
		
		Log.v(TAG, "updateUser " + user);
		ContentValues cv = user.getContentValues();
		
		// String concatenation turns a null user id into the text "null" rather than passing null.
		int updateRow = ctx.getContentResolver().update(SocialNetworkProvider.USERS_URI, cv, "uid=?",
				new String[] { user.mUserId + "" });
		
		Log.v(TAG, "updated row " + updateRow);
		return updateRow;
	}
	
	/**
	 * Returns false without writing when the service/uid pair already exists and isUpdate is
	 * false. last_check_time and auth_time both get the current clock time. Success means the
	 * update touched at least one row or the insert returned a Uri.
	 */
	public synchronized boolean saveUser(Context ctx, String uid, String userName, String password, String token, String secret, String tokenExpiredIn, int serviceType, boolean isUpdate) {
		Log.v(TAG, "saveUser " + userName);
		User[] result = getUser(ctx, "service=? AND uid=?", new String[] {
			serviceType + "",
			uid
		});
		
		boolean doUpdate = false;
		// getUser returns null both for no match and for a failed query, so either case is treated
		// as a new account and inserted.
		if (result != null) {
			int length = result.length;
			if (length > 0) {
				Log.w(TAG, "account has been exist");
				if (!isUpdate)
					return false;
				doUpdate = true;
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("service", serviceType);
		cv.put("user_name", userName);	
		cv.put("password", password);
		cv.put("token", token);
		cv.put("token_secret", secret);
		cv.put("last_check_time", System.currentTimeMillis());
		cv.put("auth_time", System.currentTimeMillis());
		
		boolean success = false;
		if (doUpdate) {
			int num = ctx.getContentResolver().update(SocialNetworkProvider.USERS_URI, cv, "service=? AND uid=?", new String[] {
					serviceType + "",
					uid
			});
			Log.v(TAG, "update user " + uid + " result " + num);
			success = num > 0? true : false;
		} else {
			Uri uri = ctx.getContentResolver().insert(SocialNetworkProvider.USERS_URI, cv);
			Log.v(TAG, "inset uri " + uri);
			success = uri != null? true : false;
		}
		
		return success;
	}
	
	/**
	 * Same insert-or-update rule as the field-based overload, but the row comes from
	 * user.getContentValues(). A null context, null user or unauthenticated user returns false
	 * with no query.
	 */
	public synchronized boolean saveUser(Context ctx, User user, boolean isUpdate) {
		
		boolean success = false;
		boolean doUpdate = false;
		if (ctx != null && user != null && user.mIsAuthenticated) {
			User[] existedUser = getUser(ctx, "service=? AND uid=?", new String[] {
					user.mServiceType + "",
					user.mUserId
			});
			
			if (existedUser != null && existedUser.length > 0) {
				Log.w(TAG, "account has been exist");
				if (!isUpdate) {
					doUpdate = false;
					return doUpdate;
				}
				doUpdate = true;
			}
			
			ContentValues cv = user.getContentValues();
			if (doUpdate) {
				int num = ctx.getContentResolver().update(SocialNetworkProvider.USERS_URI, cv, "service=? AND uid=?", new String[] {
						user.mServiceType + "",
						user.mUserId
				});
				Log.v(TAG, "update user " + user.mUserId + " result " + num);
				success = num > 0? true : false;
			} else {
				Uri uri = ctx.getContentResolver().insert(SocialNetworkProvider.USERS_URI, cv);
				Log.v(TAG, "inset uri " + uri);
				success = uri != null? true : false;
			}
		} else {
			Log.e(TAG, "Save user fail because of null User object or non-authenticated user ");
		}
		
		return success;
	}
	
	public synchronized User[] getUser(Context ctx) {
		return getUser(ctx, null, null);
	}

	/**
	 * Returns null rather than an empty array when no row matches. moveToFirst followed by
	 * do-while reads the first row before advancing the cursor.
	 */
	private User[] getUser(Context ctx, String selection, String[] selectionArg) {
		Cursor result = ctx.getContentResolver().query(SocialNetworkProvider.USERS_URI, null, selection, selectionArg, null);
		// The finally block closes the cursor on the early null return as well as on success.
		try {
		if (result == null || !result.moveToFirst()) {
			Log.e(TAG, "can't get user");
			return null;
		}
		
		int length = result.getCount();
		List<User> userList = new ArrayList<User>(length);
		
		Log.v(TAG, "User total count " + length);
		do {
			User user = new User(result, true);
			userList.add(user);
		} while (result.moveToNext());
		
		User[] userArray = new User[userList.size()];
		userList.toArray(userArray);
		return userArray;
		} finally {
			if (result != null)
				result.close();
		}
	}
	
	/**
	 * The user must be non-null because it is dereferenced immediately. The result is true only if
	 * at least one account row was deleted. The file cleanup runs whenever num >= 0, so with
	 * fullDelete and no matching row (num 0) the upload records and files are still removed while
	 * false is returned.
	 */
	public synchronized boolean deleteUserAndInfo(Context ctx, User user, boolean fullDelete) {
		Log.v(TAG, "Delete user " + user.mUserId);
		int num = ctx.getContentResolver().delete(SocialNetworkProvider.USERS_URI,
				"service=? AND uid=?",
				new String[] { user.mServiceType + "",
						user.mUserId });
		Log.v(TAG, "Delete row " + num);
		boolean success = num > 0 ? true : false;

		if (num >= 0) {
			if (fullDelete) {
				Log.d(TAG, "delete user name: " + user.mUserName + "(" + user.mNickName + ")" + "'s upload record");
				UploadProviderHelper.instance().delete(ctx, "uid=?", new String[] {
						user.mUserId	
				});
				Log.d(TAG, "delete user name: " + user.mUserName + "(" + user.mNickName + ")" + "'s database (include albums)");
				String path = cachePath(user.mServiceType, user.mUserId);

				// Builds the database file path from the app's package name and the user id.
				String dbPath = "/data/data/" + ctx.getApplicationInfo().packageName + "/databases/" + user.mUserId;
				File dbFile = new File(dbPath);
				if (dbFile.exists()) {
					if (!dbFile.delete()) {
						Log.e(TAG, "delete db " + dbFile.toString() + " fail");
					}
				}
				// Removes the per-account cache directory built by cachePath.
				Utils.deleteDirectory(new File(path));
			}
		} else {
			success = false;
		}

		return success;
	}
	
	/**
	 * For type 2 and uid "abc" this gives <external storage>/.jalmevia/online/2/abc.
	 */
	private String cachePath(int type, String uid) {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getPath())
			.append(File.separator)
			.append(".jalmevia")
			.append(File.separator)
			.append("online")
			.append(File.separator)
			.append(type)
			.append(File.separator)
			.append(uid);
		return sb.toString();
	}

	/**
	 * Looks up one account by service and uid. An empty result closes the cursor here, because the
	 * try/finally starts only after this check. When several rows match, an error is logged and
	 * the first row is returned.
	 */
	public synchronized User getUser(Context ctx, String uid, int serviceType) {
		Cursor result = ctx.getContentResolver().query(SocialNetworkProvider.USERS_URI, null,
				"service=? AND uid=?",
				new String[] { serviceType + "", uid }, null);
		
		if (result == null || !result.moveToFirst()) {
			if (result != null)
				result.close();
			return null;
		}
		
		try {
		int count = result.getCount();
		if (count <= 0)
			return null;
		if (count > 1)
			Log.e(TAG, "There is more than one account " + uid + " type " + serviceType + ", this shouldn't happened!!");
		
		return new User(result, true);
		} finally {
			if (result != null)
				result.close();
		}
	}
}
