/*
 * Holds one account of a social network service, either an authenticated owner with credentials
 * and tokens or a plain user with only public profile fields, and moves it between a database
 * cursor, ContentValues, a Parcel, a UserEntry and a copy. The mIsAuthenticated flag selects which
 * fields each path reads and writes, so the cursor constructor and getContentValues, and
 * writeToParcel and the Parcel constructor, must list the same fields in the same order. The buddy
 * icon lives in a file whose path is derived from the user's identity fields and is decoded on
 * request.
 */
package com.jalmevia.photography.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

import java.io.File;

public class User extends OnlineData<User> implements Parcelable {
	
	public String mUserName;
	public String mNickName;
	public String mBuddyIconUrl;
	public String mBuddyIconPath;
	public String mPassword;
	public String mToken;
	public String mTokenSecret;
	public long mDateUpdated;
	public long mLastCheckTime;
	public long mAuthTime;
	
	public boolean mIsAuthenticated;
	
	/**
	 * Options object owned by this instance and passed to every icon decode.
	 */
	private BitmapFactory.Options mBuddyIconOptions = new BitmapFactory.Options();
	
	/**
	 * Public and mutable; a changed value only affects icon paths computed after the change, not
	 * paths already held in mBuddyIconPath.
	 */
	public static String mCacheDir = "/data/data/com.jalmevia.photography/cache/users";
	
	private static final String CACHE_SUB_DIR = "buddyIcon";
	
	public User() {
		
	}
	
	public User(int errCode, String errLog) {
		super(errCode, errLog);
	}
	
	/**
	 * The unauthenticated branch reads no credential columns and leaves mBuddyIconPath null, so
	 * the path is derived later on demand.
	 */
	public User(Cursor c, boolean authenticated) {
		super(c);
		if (authenticated) {
			mIsAuthenticated = true;
			mUserName = c.getString(c.getColumnIndex("user_name"));
			mNickName = c.getString(c.getColumnIndex("nick_name"));
			mBuddyIconUrl = c.getString(c.getColumnIndex("buddy_icon_url"));
			mPassword = c.getString(c.getColumnIndex("password"));
			mToken = c.getString(c.getColumnIndex("token"));
			mTokenSecret = c.getString(c.getColumnIndex("token_secret"));
			mDateUpdated = c.getLong(c.getColumnIndex("date_update"));
			mLastCheckTime = c.getLong(c.getColumnIndex("last_check_time"));
			mAuthTime = c.getLong(c.getColumnIndex("auth_time"));
			
			// Must follow the reads above, because the derived path hashes mUserName and
			// mDateUpdated.
			mBuddyIconPath = getBuddyIconSavedPath();
		} else {
			mUserName = c.getString(c.getColumnIndex("user_name"));
			mNickName = c.getString(c.getColumnIndex("nick_name"));
			mBuddyIconUrl = c.getString(c.getColumnIndex("buddy_icon_url"));
			mDateUpdated = c.getLong(c.getColumnIndex("date_update"));
			mLastCheckTime = c.getLong(c.getColumnIndex("last_check_time"));
		}
	}
	
	public User(Parcel p) {
		super(p);
		
		// The flag is read first because writeToParcel writes it first, and it picks which field
		// sequence follows; mTokenSecret comes last to match the write order.
		mIsAuthenticated = p.readInt() == 1;
		if (mIsAuthenticated) {
			mUserName = p.readString();
			mNickName = p.readString();
			mBuddyIconUrl = p.readString();
			mBuddyIconPath = p.readString();
			mPassword = p.readString();
			mToken = p.readString();
			mDateUpdated = p.readLong();
			mLastCheckTime = p.readLong();
			mAuthTime = p.readLong();
			mTokenSecret = p.readString();
		} else {
			mUserName = p.readString();
			mNickName = p.readString();
			mBuddyIconUrl = p.readString();
			mBuddyIconPath = p.readString();
			mDateUpdated = p.readLong();
			mLastCheckTime = p.readLong();
		}
	}
	
	public User(User user) {
		super(user);
		
		mIsAuthenticated = user.mIsAuthenticated;
		mUserName = user.mUserName;
		mNickName = user.mNickName;
		mBuddyIconUrl = user.mBuddyIconUrl;
		mBuddyIconPath = user.mBuddyIconPath;
		mPassword = user.mPassword;
		mToken = user.mToken;
		mDateUpdated = user.mDateUpdated;
		mLastCheckTime = user.mLastCheckTime;
		mAuthTime = user.mAuthTime;
		mTokenSecret = user.mTokenSecret; 
	}
	
	public User(UserEntry entry) {
		mUserId = entry.mUserId;
		mServiceType = entry.mServiceType;
		mUserName = entry.mUserName;
		mNickName = entry.mNickName;
		mBuddyIconUrl = entry.mBuddyIconUrl;
		mPassword = entry.mPassword;
		mToken = entry.mToken;
		mTokenSecret = entry.mSecret;
		mDateUpdated = entry.mDateUpdated;
		mAuthTime = entry.mAuthTime;
		mIsAuthenticated = entry.mIsAuthenticated;
		// Set after mUserId, mServiceType, mUserName and mDateUpdated, which all feed the hashed
		// file name.
		mBuddyIconPath = getBuddyIconSavedPath();
		
		Log.d("User", "cache path " + mBuddyIconPath);
	}
	
	public String toString() {
		// Labels and values are joined with no separators, for log output only.
		String debugStr = "";
		debugStr += "mIsAuthenticated " + mIsAuthenticated;
		debugStr += "mUserName " + mUserName;
		debugStr += "mNickName " + mNickName;
		debugStr += "mBuddyIconUrl " + mBuddyIconUrl;
		debugStr += "mBuddyIconPath " + mBuddyIconPath;
		debugStr += "mPassword " + mask(mPassword);
		debugStr += "mToken " + mask(mToken);
		debugStr += "mTokenSecret " + mask(mTokenSecret);
		debugStr += "mDateUpdated " + mDateUpdated;
		debugStr += "mLastCheckTime " + mLastCheckTime;
		debugStr += "mAuthTime " + mAuthTime;
		
		return debugStr;
	}
	
	/**
	 * Returns null for null, so the output still shows which credentials are absent without
	 * revealing any that are set.
	 */
	private static String mask(String value) {
		return value == null ? null : "****";
	}
	
	public void reset() {
		super.reset();
		mIsAuthenticated = false;
		mUserName = null;
		mNickName = null;
		mBuddyIconUrl = null;
		mBuddyIconPath = null;
		mPassword = null;
		mToken = null;
		mTokenSecret = null;
		mDateUpdated = 0;
		mLastCheckTime = 0;
		mAuthTime = 0;
	}
	
	/**
	 * Column names match those the cursor constructor reads; the icon path is not stored and is
	 * derived again when a row is loaded.
	 */
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		
		if (mIsAuthenticated) {
			values.put("user_name", mUserName);
			values.put("nick_name", mNickName);
			values.put("date_update", mDateUpdated);
			values.put("buddy_icon_url", mBuddyIconUrl);
			values.put("password", mPassword);
			values.put("token", mToken);
			values.put("token_secret", mTokenSecret);
			values.put("last_check_time", mLastCheckTime);
			values.put("auth_time", mAuthTime);
		} else {
			values.put("user_name", mUserName);
			values.put("nick_name", mNickName);
			values.put("date_update", mDateUpdated);
			values.put("buddy_icon_url", mBuddyIconUrl);
			values.put("last_check_time", mLastCheckTime);
		}
		
		return values;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		super.writeToParcel(p, flags);
		// Written as an int and read back as value == 1.
		p.writeInt(mIsAuthenticated ? 1 : 0);
		if (mIsAuthenticated) {
			p.writeString(mUserName);
			p.writeString(mNickName);
			p.writeString(mBuddyIconUrl);
			p.writeString(mBuddyIconPath);
			p.writeString(mPassword);
			p.writeString(mToken);
			p.writeLong(mDateUpdated);
			p.writeLong(mLastCheckTime);
			p.writeLong(mAuthTime);
			p.writeString(mTokenSecret);
		} else {
			p.writeString(mUserName);
			p.writeString(mNickName);
			p.writeString(mBuddyIconUrl);
			p.writeString(mBuddyIconPath);
			p.writeLong(mDateUpdated);
			p.writeLong(mLastCheckTime);
		}
	}
	
	@Override
	public int compareTo(User another) {
		return this.mUserName.compareToIgnoreCase(another.mUserName);
	}
	
	public static final Creator<User> CREATOR = new Creator<User>() {

		@Override
		public User createFromParcel(Parcel p) {
			return new User(p);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
	
	/**
	 * Returns the stored path if one is set; otherwise it builds cacheDir/buddyIcon/ plus the
	 * CRC64 of id, name, service type and update date concatenated, so with id 42, name ann,
	 * service type 1 and date 100 the hashed string is 42ann1100, and a new update date yields a
	 * new file name.
	 */
	public String getBuddyIconSavedPath() {
		if (mBuddyIconPath == null) {
			return mCacheDir + File.separator + CACHE_SUB_DIR + File.separator + Utils.crc64Long(mUserId + mUserName + mServiceType + mDateUpdated);
		}
		return mBuddyIconPath;
	}
	
	/**
	 * Returns null when no file exists at the path yet; a decode failure is passed to the caller
	 * as DecodeFailException.
	 */
	public Media getBuddyIconBitmap() throws DecodeFailException {
		String path = getBuddyIconSavedPath();
		if (path != null) {
			File f = new File(path);
			if (f.exists()) {
				return BitmapUtils.getCachedMedia(path, mBuddyIconOptions, Media.TYPE_SQUARE);
			}
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		// Any other type falls back to the superclass comparison.
		if (!(o instanceof User)) 
			return super.equals(o);
		
		User u = (User) o;
		// Password, token secret, icon fields and timestamps are left out of the comparison.
		return eq(this.mUserId, u.mUserId) && eq(this.mUserName, u.mUserName) && eq(this.mNickName, u.mNickName) && this.mServiceType == u.mServiceType && eq(this.mToken, u.mToken);
	}
	
	/**
	 * Null-aware equality: two nulls are equal, null and non-null are not.
	 */
	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
