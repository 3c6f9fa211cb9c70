/*
 * Keeps a process-wide static map from string keys to objects that outlives any single activity.
 */
package com.jalmevia.photography.activity;

import java.util.HashMap;

public class ActivityTempSpace {
	private static HashMap<String, Object> mTempSavedSpace = new HashMap<String, Object>();
	
	/**
	 * A second save under the same key replaces the first.
	 */
	public static void tempSave(String key, Object obj) {
		if (mTempSavedSpace.containsKey(key)) {
			mTempSavedSpace.remove(key);
		}
		mTempSavedSpace.put(key, obj);
	}
	
	public static Object getTempSave(String key) {
		return mTempSavedSpace.get(key);
	}
	
	public static boolean remove(String key) {
		// Returns false both when the key is absent and when its stored value was null.
		return mTempSavedSpace.containsKey(key) && (mTempSavedSpace.remove(key) != null);
	}
	
	public static void release() {
		mTempSavedSpace.clear();
	}
}
