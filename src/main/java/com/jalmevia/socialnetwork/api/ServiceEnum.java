/*
 * Lists four services, each with a numeric type and a display name, and maps a stored type number
 * back to icons and names. The credential getters pass the display name as the key to native
 * functions from the socialnetwork library. That library is loaded when the enum is first
 * initialized. The static lookups compare against each constant's type and return 0 or an empty
 * string when nothing matches.
 */
package com.jalmevia.socialnetwork.api;

import com.jalmevia.photography.R;

public enum ServiceEnum {
	/**
	 * The static lookups below match on these type numbers, so changing one changes how every
	 * stored type number is read.
	 */
	PICASA(0, "Picasa"),
	FLICKR(1, "Flickr"),
	FACEBOOK(2, "Facebook"),
	TWITTER(3, "Twitter");

	static {
		// Runs once, when the class is initialized, so the library is loaded before any native
		// call. If loading fails, class initialization fails and none of the constants can be
		// used.
		System.loadLibrary("socialnetwork");
	}
	
	private int mType;
	private String mName;
	
	private ServiceEnum(int type, String name) {
		mType = type;
		mName = name;
	}
	
    public int type() {
    	return mType;
    }
	
    public String strName() {
    	return mName;
    }

	/**
	 * The native lookup receives mName as its key, so changing a display name changes what is
	 * looked up.
	 */
	public String appId() {
		return getAppId(mName);
	}
	
	public String apiKey() {
		return getApiKey(mName);
	}
	
	public String secret() {
		return getAppSecret(mName);
	}
	
	/**
	 * Returns 0 for an unrecognised type, so callers must check for 0 before using the result as a
	 * drawable id.
	 */
	public static int getSmallIcon(int type) {
		if (type == PICASA.type()) {
			return R.drawable.picasa_logo_small;
		} else if (type == FACEBOOK.type()) {
			return R.drawable.facebook_logo_small;
    	} else if (type == TWITTER.type()) {
    		return R.drawable.twitter_logo_small;
    	} else if (type == FLICKR.type()) {
    		return R.drawable.flickr_logo_small;
    	}
		return 0;
	}
	
	public static int getDefaultUserIcon(int type) {
		if (type == PICASA.type()) {
			return R.drawable.picasa_user_icon;
		} else if (type == FACEBOOK.type()) {
			return R.drawable.facebook_user_icon;
    	} else if (type == TWITTER.type()) {
    		return R.drawable.twitter_user_icon;
    	} else if (type == FLICKR.type()) {
    		return R.drawable.flickr_user_icon;
    	}
		return 0;
	}
	
	/**
	 * An unrecognised type gives an empty string, not null.
	 */
	public static String getServiceName(int type) {
		if (type == PICASA.type()) {
	    	return PICASA.strName();
	    } else if (type == FLICKR.type()) {
	    	return FLICKR.strName();
	    } else if (type == FACEBOOK.type()) {
	    	return FACEBOOK.strName();
	    } else if (type == TWITTER.type()) {
	    	return TWITTER.strName();
	    } else if (type == FLICKR.type()) {
	    	return FLICKR.strName();
	    }
		return "";
	}
	
	public static native String getAppId(String key);
	public static native String getApiKey(String key);
	public static native String getAppSecret(String key);
}
