/*
 * Exercises DataCenter against the sample media that MediaFixture.install sets up before each
 * test. It covers listing photo and video albums with the special albums ahead of ordinary
 * buckets, sorting an album's photos, deleting, rotating, renaming, hiding and unhiding,
 * parcelling an album, and writing a new image with EXIF data. Albums are fetched anew through
 * photoAlbums and videoAlbums after each change, so assertions see the store's current state
 * rather than objects read before it. The names and titles helpers turn results into strings for
 * array comparison.
 */
package com.jalmevia.photography.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Parcel;
import android.provider.MediaStore;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;
import com.jalmevia.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DataCenter mDataCenter = DataCenter.instance();

    @Before
    public void setUp() throws Exception {
        // Reinstalls the sample media before every test, which matters because several tests
        // delete, rename or hide files.
        MediaFixture.install();
    }

    private static String[] names(Album[] albums) {
        String[] names = new String[albums.length];
        for (int i = 0; i < albums.length; i++) {
            // For example, an album named Camera holding 3 items gives "Camera 3".
            names[i] = albums[i].getName() + " " + albums[i].getCount();
        }
        return names;
    }

    private static String[] titles(Album album) {
        Photo[] photos = album.getAlbumPhotos();
        String[] titles = new String[photos.length];
        for (int i = 0; i < photos.length; i++) {
            titles[i] = photos[i].getTitle();
        }
        return titles;
    }

    private Album[] photoAlbums() {
        // Keeps only the visible albums; tests that need hiddenAlbums call the DataCenter method
        // themselves.
        return mDataCenter.getAlbumsAndHiddenAlbums(mContext, null).albums;
    }

    private Album[] videoAlbums() {
        return mDataCenter.getVideoAlbumsAndHiddenVideoAlbums(mContext, null).albums;
    }

    private Album photosOf(Album album, DataCenter.SortType sort) {
        return mDataCenter.getAlbumPhotos(mContext, album, sort);
    }

    @Test
    public void listsPhotoAndVideoAlbumsWithTheSpecialOnesFirst() throws Exception {
        DataCenter.AlbumsInfoSet photos = mDataCenter.getAlbumsAndHiddenAlbums(mContext, null);

        assertArrayEquals(new String[] {"Camera 3", "Videos 4", "Hidden albums 0", "Pictures 2"}, names(photos.albums));
        // Camera, Videos and Hidden albums are the special ones counted here; ordinary buckets
        // such as Pictures come after them.
        assertEquals(3, photos.specialCount);
        // The cover is the bucket's oldest photo; its cache file is named after the cover's path.
        Album pictures = photos.albums[3];
        // The key joins the cover's path, the album's modified time and the cover width in pixels,
        // and the cache file name is its crc64; e.g. time 500 and width 90 append "50090" to the
        // path before hashing.
        String cover = MediaFixture.file("Pictures/hill.jpg").getPath() + pictures.getModifiedTime()
                + mContext.getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_width);
        assertTrue(pictures.getCoverCachePath().endsWith(File.separator + Utils.crc64Long(cover)));
        assertArrayEquals(new String[] {"Camera videos 1", "Hidden video albums 0", "Movies 3"}, names(videoAlbums()));
    }

    @Test
    public void listsAnAlbumInEachSortOrder() {
        // Index 0 is Camera and video index 2 is Movies, in the order the first test asserts.
        Album camera = photoAlbums()[0];
        Album movies = videoAlbums()[2];

        assertArrayEquals(new String[] {"IMG_A", "IMG_B", "IMG_C"}, titles(photosOf(camera, DataCenter.SortType.SORT_PHOTO_BY_ALPHABETICAL)));
        // Latest and oldest come out exactly reversed here, and alphabetical differs from both, so
        // the three orders can be told apart.
        assertArrayEquals(new String[] {"IMG_C", "IMG_A", "IMG_B"}, titles(photosOf(camera, DataCenter.SortType.SORT_PHOTO_BY_LATEST)));
        assertArrayEquals(new String[] {"IMG_B", "IMG_A", "IMG_C"}, titles(photosOf(camera, DataCenter.SortType.SORT_PHOTO_BY_OLDEST)));
        assertArrayEquals(new String[] {"VID_A", "VID_B", "VID_C"}, titles(photosOf(movies, DataCenter.SortType.SORT_PHOTO_BY_ALPHABETICAL)));
        assertArrayEquals(new String[] {"VID_C", "VID_A", "VID_B"}, titles(photosOf(movies, DataCenter.SortType.SORT_PHOTO_BY_LATEST)));
        assertArrayEquals(new String[] {"VID_B", "VID_A", "VID_C"}, titles(photosOf(movies, DataCenter.SortType.SORT_PHOTO_BY_OLDEST)));
    }

    @Test
    public void deletesPhotosAndAlbumsWithTheirFiles() {
        // With a null sort the first Camera photo is IMG_B, as the file check below shows.
        Photo first = photosOf(photoAlbums()[0], null).getAlbumPhotos()[0];
        assertTrue(mDataCenter.deleteAlbumPhotos(mContext, new Photo[] {first}));
        // The last argument separates photo from video albums: false for Pictures, true for
        // Movies.
        assertTrue(mDataCenter.deleteAlbums(mContext, new Album[] {photoAlbums()[3]}, false));
        assertTrue(mDataCenter.deleteAlbums(mContext, new Album[] {videoAlbums()[2]}, true));

        assertFalse(MediaFixture.file("DCIM/Camera/IMG_B.jpg").exists());
        assertFalse(MediaFixture.file("Pictures/sea.jpg").exists());
        assertFalse(MediaFixture.file("Movies/VID_A.mp4").exists());
        // Camera loses one photo, Videos drops from 4 to 1 as Movies' three videos go, and
        // Pictures is gone with its files.
        assertArrayEquals(new String[] {"Camera 2", "Videos 1", "Hidden albums 0"}, names(photoAlbums()));
    }

    @Test
    public void rotatesAPhotoInTheStoreAndItsExif() throws Exception {
        Photo photo = photosOf(photoAlbums()[0], null).getAlbumPhotos()[0];
        // A turn of -90 degrees is stored as 270, the same turn in the range 0 to 359, and is
        // written to EXIF as rotate 270.
        assertTrue(mDataCenter.rotatePhotos(mContext, new Photo[] {photo}, -90, false));

        assertEquals(270, photosOf(photoAlbums()[0], null).getAlbumPhotos()[0].getRotation());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, new ExifInterface(photo.getDataPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void renamesAPhotoAsTheInformationScreenDoes() {
        // With no sort the first Pictures photo is hill, as the later check that hill.jpg no
        // longer exists confirms.
        LocalPhoto photo = (LocalPhoto) photosOf(photoAlbums()[3], null).getAlbumPhotos()[0];
        assertTrue(photo.rename("harbour"));
        // Renaming moves the file; the store row is then updated by hand with its path, title and
        // the new display name, and exactly one row must change.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, photo.getDataPath());
        values.put(MediaStore.Images.ImageColumns.TITLE, photo.getTitle());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "harbour");
        assertEquals(1, mContext.getContentResolver().update(photo.fullSizeImageUri(), values, null, null));

        Album pictures = photosOf(photoAlbums()[3], DataCenter.SortType.SORT_PHOTO_BY_ALPHABETICAL);
        assertArrayEquals(new String[] {"harbour", "sea"}, titles(pictures));
        assertEquals(MediaFixture.file("Pictures/harbour.jpg").getPath(), pictures.getAlbumPhotos()[0].getDataPath());
        assertFalse(MediaFixture.file("Pictures/hill.jpg").exists());
    }

    @Test
    public void hidesAnAlbumAndBringsItBack() {
        assertTrue(mDataCenter.hideAlbum(mContext, photoAlbums()[3], false));
        assertTrue(mDataCenter.hideAlbum(mContext, videoAlbums()[2], true));

        DataCenter.AlbumsInfoSet photos = mDataCenter.getAlbumsAndHiddenAlbums(mContext, null);
        DataCenter.AlbumsInfoSet videos = mDataCenter.getVideoAlbumsAndHiddenVideoAlbums(mContext, null);
        // Hiding moves Pictures into hiddenAlbums with its 2 photos, and the Hidden albums entry
        // now counts 1.
        assertArrayEquals(new String[] {"Camera 3", "Videos 4", "Hidden albums 1"}, names(photos.albums));
        assertArrayEquals(new String[] {"Pictures 2"}, names(photos.hiddenAlbums));
        assertArrayEquals(new String[] {"Movies 3"}, names(videos.hiddenAlbums));

        assertTrue(mDataCenter.unHideAlbums(mContext, photos.hiddenAlbums[0], false));
        assertTrue(mDataCenter.unHideAlbums(mContext, videos.hiddenAlbums[0], true));
        // Unhiding puts each album back at its usual position after the special ones.
        assertEquals("Pictures 2", names(photoAlbums())[3]);
        assertEquals("Movies 3", names(videoAlbums())[2]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aVideoAlbumSurvivesAParcelAndSortsByNameBesideAnUnnamedOne() {
        Parcel parcel = Parcel.obtain();
        videoAlbums()[2].writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound before reading.
        parcel.setDataPosition(0);
        LocalAlbum movies = LocalAlbum.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(3, movies.getVideoCount());

        // The sort compares the named album with the unnamed one before it.
        Album[] albums = {new LocalAlbum(null, 0, 1, 1, null), movies};
        // An album with a null name must sort ahead of Movies without failing; names shows it as
        // "null 0".
        Arrays.sort(albums, DataCenter.SortType.SORT_ALBUM_BY_ALPHABETICAL.comparator());
        assertArrayEquals(new String[] {"null 0", "Movies 3"}, names(albums));
    }

    @Test
    public void addImageWritesTheExifDateAndALocationThatReadsBack() throws Exception {
        long date = 1300000000123L;
        File dir = MediaFixture.file("Pictures");
        mDataCenter.addImage(mContext, "crop", date, 25.05, 121.5, dir.getPath(), "crop.jpg",
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), null);

        ExifInterface exif = new ExifInterface(new File(dir, "crop.jpg").getPath());
        // The expected date is formatted in the default time zone, so it matches only if addImage
        // also writes the local time of that instant.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(date)),
                exif.getAttribute(ExifInterface.TAG_DATETIME));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // EXIF holds coordinates as degree, minute and second fractions, so the read-back is
        // compared within 0.001 degrees.
        assertEquals(25.05f, latLong[0], 0.001f);
        assertEquals(121.5f, latLong[1], 0.001f);
    }
}
