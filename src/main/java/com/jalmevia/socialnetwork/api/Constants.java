/*
 * Groups string and int constants in three nested classes: action names, preference and intent
 * keys, and values for an entry named Local.
 */
package com.jalmevia.socialnetwork.api;

public class Constants {
	
	/**
	 * Both the sending side and the matching side should use these fields rather than retyping the
	 * strings. A match needs the exact value, whatever the field is called.
	 */
	public class Action {
		public static final String ENTER_UPLOAD = "com.jalmevia.socialnetwork.action.ENTER_UPLOAD";
		public static final String UPLOAD_RETRY = "com.jalmevia.socialnetwork.action.RETRY_UPLOAD";
		
		public static final String SYNC_FRIEND_COMPLETE = "com.jalmevia.soicalnetwork.action.SYNC_FRIENDS_COMPLETE";
		public static final String SYNC_COMMENT_COMPLETE = "com.jalmevia.soicalnetwork.action.SYNC_COMMENTS_COMPLETE";
		public static final String SYNC_PHOTO_COMPLETE = "com.jalmevia.soicalnetwork.action.SYNC_PHOTOS_COMPLETE";
		public static final String SYNC_ALBUM_COMPLETE = "com.jalmevia.soicalnetwork.action.SYNC_ALBUMS_COMPLETE";
		
	    public static final String SERVICE_CREATED = "com.jalmevia.soicalnetwork.action.SERVICE_CREATE";
		public static final String LOGIN_SUCCESS = "com.jalmevia.soicalnetwork.action.LOGIN_SUCCESS";
		public static final String LOGIN_FAIL = "com.jalmevia.soicalnetwork.action.LOGIN_FAIL";
	}
	
	/**
	 * The PREF_ and INTENT_ values act as lookup keys. Changing one makes anything stored under
	 * the old string unreachable through the new key.
	 */
	public class Key {
		public static final String PREF_USERNAME = "pref_key_user_name";
		public static final String PREF_USERID = "pref_key_user_id";
		public static final String PREF_PASSWORD = "pref_key_password";
		public static final String PREF_TOKEN = "pref_key_service_token";
		public static final String PREF_EXPIRE_IN = "pref_key_expire_in";
		
		public static final String INTENT_LOGIN_USERNAME = "key_login_username";
		public static final String INTENT_SERVICE_PKG = "key_service_pkg";
		public static final String INTENT_APP_ID = "key_app_id";
		public static final String INTENT_API_KEY = "key_api_key";
		public static final String INTENT_SECRET = "key_secret";
		public static final String INTENT_SERVICE_NAME = "key_service_name";
	}
	
	public class Local {
		public static final String SERVICE_NAME = "Local";
		/**
		 * This is the same value that the ServiceEnum icon lookups return for a type they don't
		 * recognise.
		 */
		public static final int ICON_RES = 0;
	}
}
