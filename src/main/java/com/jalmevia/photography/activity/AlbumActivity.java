/*
 * Specializes the album list it extends for photos. Each overridden hook supplies the photo album
 * set plus the hidden albums, and the photo menus and share titles. The hooks also pin the camera
 * album and the video collection to the top. An album that holds any video opens the video screen
 * and uses the superclass's cover. Every other album opens the photo screen with its own cover
 * bitmap. Two menu items start SlideshowActivity over all photos, either at once or after a music
 * pick whose result returns through onActivityResult.
 */
package com.jalmevia.photography.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.slideshow.SlideshowActivity;
import com.jalmevia.widget.SpreadManager;

/**
 * The launcher and home screen: the photo albums, led by the camera album, the video collection
 * and the hidden albums. It is the video album list over the photo store; a row opens PhotoActivity,
 * and the video collection opens VideoAlbumActivity. Its options menu also starts the slideshow of
 * all photos, with or without music picked for it.
 */
public class AlbumActivity extends VideoAlbumActivity {

    /**
     * Request code that matches the music picker's result to this screen in onActivityResult.
     */
    private static final int MUSIC_REQUEST = 1048577;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.sub_menu_slideshow_only) {
            onEvent("menu-album-slideshow");
            changeToSlideshow(null);
        } else if (item.getItemId() == R.id.sub_menu_slideshow_pick_music) {
            onEvent("menu-album-slideshow_music");
            pickSlideshowMusic(this, MUSIC_REQUEST);
        }
        // The slideshow items also fall through to the superclass, which handles all the other
        // menu items.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick starts no slideshow; only RESULT_OK with the picked uri goes
        // on.
        if (requestCode == MUSIC_REQUEST && resultCode == RESULT_OK) {
            changeToSlideshow(data.getData());
        }
    }

    private void changeToSlideshow(Uri musicUri) {
        Intent intent = new Intent(this, SlideshowActivity.class);
        intent.putExtra("play_all", true);
        // musicUri is null when the plain slideshow item was chosen.
        intent.putExtra("slideshow_music", musicUri);
        startActivity(intent);
    }

    @Override
    protected boolean isVideo() {
        return false;
    }

    @Override
    protected int titleRes() {
        return R.string.title_albums;
    }

    @Override
    protected DataCenter.AlbumsInfoSet loadAlbums(DataCenter.SortType sort) {
        // Asks DataCenter for both sets at once, so the hidden albums sit in the same list as the
        // visible ones.
        return mDataCenter.getAlbumsAndHiddenAlbums(this, sort);
    }

    @Override
    protected String[] keepAtTopNames() {
        String[] names = super.keepAtTopNames();
        // Order matters: camera album, then video collection, then the second name the superclass
        // pins. The superclass array must therefore have at least two entries.
        return new String[] {getString(R.string.camera_bucket_photo_name), getString(R.string.title_video_collection), names[1]};
    }

    @Override
    protected int maxVirtualAlbumCount() {
        return DataCenter.PHOTO_COLLECTION_MAX_VIRTUAL_ALBUM_COUNT;
    }

    @Override
    protected Media loadCover(Album album) throws DecodeFailException {
        // Albums with any video go through the superclass's cover loading; photo-only albums use
        // their stored cover bitmap.
        return album.getVideoCount() > 0 ? super.loadCover(album) : album.getCoverBitmap();
    }

    @Override
    protected Class<?> albumScreen(Album album) {
        // Uses the same video-count test as loadCover, so an album's cover and its target screen
        // always agree.
        return album.getVideoCount() > 0 ? VideoAlbumActivity.class : PhotoActivity.class;
    }

    @Override
    protected void showShareChooser(SpreadManager spreadMgr, int shareMode, SpreadManager.OnShareItemClickListener listener) {
        spreadMgr.showShareChooser(shareMode, R.string.single_photo_share_title, R.string.multi_photo_share_title, listener);
    }

    @Override
    protected int popupMenuRes() {
        return R.menu.local_albums_popup_menu;
    }

    @Override
    protected int optionsMenuRes() {
        return R.menu.local_albums_menu;
    }

    @Override
    protected int albumMenuRes() {
        return R.menu.local_albums_menu_single;
    }

    @Override
    protected int hiddenAlbumMenuRes() {
        return R.menu.local_albums_hide_menu;
    }
}
