package com.jalmevia.photography.provider;

import android.net.Uri;

/**
 * The hidden video albums: HiddenAlbumProvider's album table on its own authority and database
 * file, with the same columns (HiddenAlbumProvider.AlbumColumns).
 */
public class HiddenVideoAlbumProvider extends HiddenAlbumProvider {
    
    public static final String AUTHORITY = "com.jalmevia.socialnetwork.hiddenvideo";
    
    public static final Uri HIDDEN_VIDEO_ALBUM_URI = Uri.parse("content://" + AUTHORITY + "/albums");
    
    public HiddenVideoAlbumProvider() {
        super(AUTHORITY, "hiddenvideoitem.db");
    }
}
