/*
 * Declares the operations that every social network agent offers, and the string keys shared
 * across them. The keys come in groups for users, albums, photos and their comments, errors, and
 * the service and login state. Most operations take the app id first, then an album id and photo
 * id where needed. Most return a Bunch, the two delete calls return an int, and logout and
 * downloadBuddyIcon return a boolean. Fields of an interface are implicitly public, static and
 * final, so every key is a compile-time constant.
 */
package com.jalmevia.socialnetwork.api;

public interface SocialNetworkAgentInterface {
    /**
     * Neither this interface nor SocialNetworkAgent implements this, even though that class stores
     * mServiceType, so each concrete agent must supply it.
     */
    public int getServiceType();
    
    public static final String USER_NAME = "user_name";
    public static final String BUDDY_ICON_URL = "buddy_icon_url";
    public static final String USER_ID = "uid";
    public static final String USER_ENTRIES = "user_entries";
    public static final String USER_NICKNAME = "user_nickname";
    
    public static final String ALBUM_ID = "aid";
    public static final String TITLE = "title";
    public static final String SUMMARY = "summary";
    public static final String COVER_ICON_URL = "cover_icon_url";
    public static final String COMMENT_ENABLED = "comment_enabled";
    public static final String PHOTO_COUNT = "photo_count";
    public static final String ALBUM_SIZE = "album_size";
    public static final String COMMENT_COUNT = "comment_count";
    public static final String DATE_UPDATED = "date_updated";
    public static final String ALBUM_COUNT = "album_count";
    public static final String ALBUME_ENTRIES = "album_entries";
    
    public static final String PHOTO_ID = "pid";
    public static final String DATE_TAKEN = "date_taken";
    public static final String DATE_PUBLISHED = "date_published";
    public static final String DATE_MODIFIED = "date_modified";
    public static final String PHOTO_LAT = "photo_lat";
    public static final String PHOTO_LNG = "photo_lng";
    public static final String PHOTO_SIZE = "photo_size";
    /**
     * Width and height carry bare values, without the photo_ prefix that most other photo keys
     * use.
     */
    public static final String PHOTO_WIDTH = "width";
    public static final String PHOTO_HEIGHT = "height";
    public static final String LARGE_URL = "large_url";
    public static final String MINI_URL = "mini_url";
    public static final String THUMB_URL = "thumb_url";
    public static final String PHOTO_MIME_TYPE = "mime_type";
    public static final String COMMENT_POSTER_USERID = "comment_poster_uid";
    public static final String COMMENT_POSTER_NAME = "comment_poster_name";
    public static final String COMMENT_POSTER_NICKNAME = "comment_poster_nickname";
    public static final String COMMENT_POSTER_BUDDY_ICON_URL = "comment_poster_buddy_icon_url";
    public static final String COMMENT_POSTER_URL = "comment_poster_url";
    public static final String COMMENT_CONTENT = "comment_content";
    public static final String PHOTO_EDITED_URL = "photo_edited_url";
    
    /**
     * Error details are split into three keys: a code, a message and an exception.
     */
    public static final String ERROR_CODE = "err_code";
    public static final String ERROR_MSG = "err_msg";
    public static final String ERROR_EXCEPTION = "err_exception";
    
    public static final String SERVICE = "service";
    public static final String AUTHENTICATED = "authenticated";
    
    public Bunch getUserInfo(String appId);
    
    /**
     * Returns nothing, so success or failure can reach the caller only through the listener.
     */
    public void login(String appId, String password, AuthInterface.OnAuthenticatedListener listener);
    
    public void refreshUser();
    
    public boolean logout(String appId);
    
    public Bunch getContacts(String appId);
    
    public Bunch getAlbums(String appId);
    
    public Bunch getRecentPhotos(String appId);
    
    public Bunch getPhotos(String appId, String aid);
    
    public Bunch getPhotoInfo(String appId, String aid, String pid);
    
    public Bunch getComments(String appId, String aid, String pid);
    
    public Bunch postComment(String appId, String aid, String pid, String content);
    
    public Bunch createAlbum(String appId, String title, String summary, boolean isPublic);
    
    public int deleteAlbum(String appId, String aid);
    
    /**
     * The photo is given as a local file path plus its MIME type.
     */
    public Bunch uploadPhoto(String appId, String aid, String title, String summary, String mimeType, String photoFilePath);
    
    public int deletePhoto(String appId, String aid, String pid);
    
    /**
     * Implemented by SocialNetworkAgent; path is the local file to write, and true is also
     * returned when a file already exists there.
     */
    public boolean downloadBuddyIcon(String downloadURL, String path);
}
