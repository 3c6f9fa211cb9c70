package com.jalmevia.photography.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jalmevia.photography.data.OnlineAlbum;
import com.jalmevia.util.Log;

/**
 * Keeps a copy of each user's online album list in SocialNetworkProvider.ALBUMS_URI. That provider
 * opens the database of the active user, so every call makes userId the active user first.
 */
public class SocialNetworkProviderHelper {
	private static final String TAG = "SocialNetworkProviderHelper";
	
	private static SocialNetworkProviderHelper sInstance;
	
	public static SocialNetworkProviderHelper instance() {
		if (sInstance == null)
			sInstance = new SocialNetworkProviderHelper();
		return sInstance;
	}
	
	/**
	 * Returns null when the user has no stored albums.
	 */
	public OnlineAlbum[] getAlbums(Context ctx, String userId) {
		UserManager.instance().setActiveUser(userId);
		Cursor c = ctx.getContentResolver().query(SocialNetworkProvider.ALBUMS_URI, null, "uid=?", new String[] { userId }, null);
		try {
			if (c == null || !c.moveToFirst())
				return null;
			OnlineAlbum[] albums = new OnlineAlbum[c.getCount()];
			int i = 0;
			do {
				albums[i++] = new OnlineAlbum(c);
			} while (c.moveToNext());
			return albums;
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	public int deleteAlbum(Context ctx, String userId) {
		UserManager.instance().setActiveUser(userId);
		return ctx.getContentResolver().delete(SocialNetworkProvider.ALBUMS_URI, "uid=?", new String[] { userId });
	}
	
	public int insertAlbums(Context ctx, String userId, OnlineAlbum[] albums) {
		ContentValues[] cvArray = new ContentValues[albums.length];
		for (int i = 0; i < albums.length; i++) {
			cvArray[i] = albums[i].getContentValues();
		}
		UserManager.instance().setActiveUser(userId);
		int num = ctx.getContentResolver().bulkInsert(SocialNetworkProvider.ALBUMS_URI, cvArray);
		Log.v(TAG, "insert albums " + num);
		return num;
	}
}
