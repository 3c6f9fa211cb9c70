/*
 * Holds the constant keys the activities share: IntentKey for intent extras and ActivityTempSpace
 * entries, ServiceKey for account indexes, PreferenceKey for stored settings and BundleKey for
 * bundle entries. Lookups match the string or int values, not the field names. Changing a value
 * therefore breaks reads of data already written or sent under the old value.
 */
package com.jalmevia.photography.activity;

public class KeyValueSets {
	
	/**
	 * In the activities shown, these keys name intent extras (FILE, FOCUS_INPUT, VIDEO_ICON,
	 * PREVIEW_REQ, ACCOUNT_TYPE). They also serve as ActivityTempSpace keys (PHOTO, ALBUM,
	 * UPLOAD_ALBUM).
	 */
	public static final class IntentKey {
		
		public static final String UPLOAD_ALBUM = "intent_upload_album";
		
		public static final String FROM_UPLOADER = "from_uploader";
		
		public static final String ALBUM = "intent_album";
		
		public static final String FROM_INNER_REQ = "from_inner_request";
		
		public static final String ALBUMS = "intent_albums";
		
		/**
		 * Carries the returned image's file path as a string extra to the preview and upload
		 * screens.
		 */
		public static final String FILE = "intent_file";
		
		public static final String START_VIEW_INDEX = "intent_start_view_index";
		
		/**
		 * Used as a temp-space key. InformationActivity reads it in onCreate and removes it in
		 * onDestroy, so the caller must store the Photo before starting that activity.
		 */
		public static final String PHOTO = "intent_photo";
		
		public static final String IS_SINGLE_COMMENT_VIEW_REQ = "intent_single_comment_view";
		
		public static final String ALBUM_INDEX = "intent_album_index";
		
		/**
		 * Boolean extra that InformationActivity reads with a default of false.
		 */
		public static final String FOCUS_INPUT = "focus_input";
		
		/**
		 * Extra holding a Bitmap parcelable; InformationActivity casts whatever is stored here to
		 * Bitmap.
		 */
		public static final String VIDEO_ICON = "video_icon";
		
		/**
		 * Unlike most keys here, the crop keys are short camelCase names with no prefix. The value
		 * must match exactly the name the receiving side reads.
		 */
		public static final String CROP_SCALE = "scale";
		
		public static final String CROP_OUTPUT_FORMAT = "outputFormat";
		
		public static final String CROP_ASPECT_X = "aspectX";
		
		public static final String CROP_ASPECT_Y = "aspectY";
		
		public static final String CROP_OUTPUT_X= "outputX";
		
		public static final String CROP_OUTPUT_Y = "outputY";
		
		public static final String CROP_DISABLE_FACE_DETECT = "noFaceDetection";
		
		public static final String CROP_WALLPAPER = "setWallpaper";
		
		/**
		 * Boolean flag put on the intent to DetailsActivity when a preview is requested.
		 */
		public static final String PREVIEW_REQ = "intent_preview_req";
		
		public static final String NOTIFICATION_ID = "intent_notification_id";
		
		public static final String CONTI_PLAY = "conti_play";
		
		/**
		 * Carries a lowercase host name; PhotoReturnedActivity sends "facebook", "twitter",
		 * "picasa" or "flickr".
		 */
		public static final String ACCOUNT_TYPE = "account_type";
		
		public static final String PHOTO_DEGREES = "photo_degrees";
    
		public static final String CHANGE_THEME_REQ_FROM_COMMON_ACT = "change_theme_req";
	    
	    public static final String CURRENT_THEME = "current_theme";
	    
	    public static final String LOGIN_PROVIDER = "login_provider";
	    
	    public static final String LOGIN_PROVIDER_LOGO = "login_provider_logo";
	    
	    public static final String CHOOSEN_THEME = "choosen_theme";
	    
	    public static final String SORT_TYPE = "sort_type";
	    
	    /**
	     * Slideshow screen
	     */
	    public static final String SLIDESHOW_RETURN_POS = "ret_pos";
	    
	    public static final String SLIDESHOW_PLAY_POS = "play_pos";
	    
	    public static final String SLIDESHOW_PLAY_ALL = "play_all";
	    
	    public static final String SLIDESHOW_MUSIC = "slideshow_music";
	    
	}
	
	/**
	 * Account indexes are distinct but not in declaration order. Callers compare against the
	 * numbers, so reordering the fields is harmless, but changing a number is not.
	 */
	public static final class ServiceKey {
		
		public static final int ACCOUNT_IDX_FLICKR = 2;
		public static final int ACCOUNT_IDX_FACEBOOK = 3;
		public static final int ACCOUNT_IDX_PICASA = 1;
		public static final int ACCOUNT_IDX_TWITTER = 4;
		
	}
	
	/**
	 * Names of stored preferences. Changing a value leaves any setting saved under the old name
	 * unread.
	 */
	public static final class PreferenceKey {
		
		public static final String LAST_CHECK_UPDATE_TIME = "last_check_update";
		
		
		public static final String SETTINGS_HELP_IMPROVE = "improve_app";
		
		public static final String SETTINGS_READ_AGREEMENT = "have_readed_agreement";
		
		public static final String SETTINGS_ACTIVATE_PASSWORD = "active_password";
	    
	    public static final String SETTINGS_SETUP_PASSWORD = "setup_password";
	    
	    public static final String SETTINGS_SLIDESHOW_EFFECT = "slideshow_effect";
	    
	    public static final String SETTINGS_SLIDESHOW_DURATION = "slideshow_duration";
	    
	    public static final String SETTINGS_SLIDESHOW_PLAYBACK = "slideshow_playback";
	    
	    public static final String SETTINGS_SLIDESHOW_BEST_FIT = "slideshow_best_fit";
	    
	    public static final String SETTINGS_SLIDESHOW_KEEP_AWAKE = "slideshow_keep_awake";
	    
	    public static final String SETTINGS_RATE_APP = "rating";
	    
	    public static final String SETTINGS_THEME = "theme";
	    
	    public static final String SETTINGS_SYNC_LATEST_DATA = "always_sync_latest_data";
	    
	    public static final String SETTINGS_FOLLOW_TWITTER = "follow_twitter";
	    
	    public static final String SETTING_FEEDBACK = "feedback";
	    
	    public static final String SETTING_DEFAULT_ACCOUNT = "upload_default_account_v2";
	    
	    public static final String SETTING_DEFAULT_PRIVACY = "upload_default_privacy";
	    
	    public static final String SETTING_FACEBOOK_UPLOAD_SIZE = "facebook_default_size";
	    
	    public static final String SETTING_FLICKR_UPLOAD_SIZE = "flickr_default_size";
	    
	    public static final String SETTING_PICASA_UPLOAD_SIZE = "picasa_default_size";
	    
	    public static final String SETTING_TWITTER_UPLOAD_SIZE = "twitter_default_size";
	    
	    public static final String SETTING_DEFAULT_SCREEN_ORI = "default_screen_orientation";
	    
	    public static final String SETTING_ZOOM_METHOD = "zoom_method";
	    
	    public static final String SETTING_CLEAT_CACHE = "clear_cache";
	    
	    public static final String SETTING_USE_NEW_UI_COMPONENT = "new_ui_component";
	    
	    public static final String SETTING_DEFAULT_PHOTO_SORT = "photos_sort";
	    
	    public static final String SETTING_DEFAULT_ALBUM_SORT = "albums_sort";
	    
	    public static final String SETTING_SHOW_HIDDEN_ALBUM = "show_hidden_albums";
	    
	    public static final String FIRST_TIME_IN_VIDEO = "first_time_in_video";
	    
	    public static final String SETTING_SCREEN_ORIENTATION = "screen_orientation";
	    
	}
	
	/**
	 * Keys for entries inside Bundles passed between components.
	 */
	public static final class BundleKey {
		
		public static final String SAVED_PATH = "saved_path";
		
		/**
		 * The value is singular although the field name is plural; only the value matters for
		 * lookups.
		 */
		public static final String RENAME_INDEXS = "rename_index";
		
		public static final String DOWNLOAD_TYPE = "download_type";
		
		public static final String DOWNLOAD_ALBUM_ID = "bundle_download_album_id";
		
		public static final String DOWNLOAD_PHOTO_ID = "bundle_download_photo_id";
		
		public static final String DOWNLOAD_FRIEND_ID = "bundle_download_friend_id";
		
		public static final String DOWNLOAD_COMMENT_BUDDY_ID = "bundle_download_comment_buddy_id";
		
		/**
		 * The value "photo_index" differs from the field name and must stay distinct from every
		 * other key read from the same Bundle.
		 */
		public static final String DOWNLOAD_INDEX = "photo_index";
		
		public static final String VIEW_AGREEMENT = "view_agreement";
		
		public static final String DELETE_ALBUMS = "delete_albums";
		
		public static final String DELETE_MESSAGE = "delete_message";
		
		public static final String HIDE_ALBUMS = "hide_albums";
		
		public static final String DELETE_ALBUM = "delete_album";
		
		public static final String DELETE_INDEX = "delete_index";
		
		/**
		 * Kept distinct from DELETE_INDEX so a single index and a list of indexes can travel in
		 * the same Bundle.
		 */
		public static final String DELETE_INDEXS = "delete_indexs";
		
	}
	
}
