/*
 * Checks that UploadProviderHelper's inserts appear at the upload URI newest first and notify
 * observers, and that deleting a user through UserManager removes that user's queued rows. photo
 * builds an UploadPhoto with album, account and size set, and rows reads each row's title and
 * state by descending add_time.
 */
package com.jalmevia.photography.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.SystemClock;

import com.jalmevia.photography.data.OnlineAlbum;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UploadPhoto;
import com.jalmevia.photography.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static User user(String uid) {
        User user = new User();
        user.mUserId = uid;
        user.mServiceType = 2;
        return user;
    }

    /** A photo as the upload editor queues it. */
    private static UploadPhoto photo(String path, String uid) {
        UploadPhoto photo = new UploadPhoto(path);
        OnlineAlbum album = new OnlineAlbum();
        album.mAlbumId = "album-1";
        photo.setUploadAlbum(album);
        photo.setUploadAccount(user(uid));
        photo.setUploadSize(1024);
        return photo;
    }

    /** The queue as the upload list shows it: title and state of each row. */
    private List<String> rows() {
        Cursor c = mContext.getContentResolver().query(UploadProvider.UPLOAD_URI, null, null, null, "add_time DESC");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndexOrThrow("title")) + " " + c.getInt(c.getColumnIndexOrThrow("state")));
        }
        c.close();
        return rows;
    }

    @Test
    public void queuesUploadsNewestFirstAndDropsAUsersRows() {
        final boolean[] changed = {false};
        // The observer sits on a cursor opened before any insert, so changed turns true only if
        // the inserts notify the upload URI.
        Cursor watched = mContext.getContentResolver().query(UploadProvider.UPLOAD_URI, null, null, null, "add_time DESC");
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });

        UploadProviderHelper helper = UploadProviderHelper.instance();
        helper.insertUpload(mContext, photo("/sdcard/DCIM/one.jpg", "alice"));
        // The one-second gap gives one an earlier add_time than the two rows inserted together, so
        // only its place, last, is fixed.
        SystemClock.sleep(1000);
        helper.insertUpload(mContext, new Photo[] {photo("/sdcard/DCIM/two.jpg", "bob"), photo("/sdcard/DCIM/three.jpg", "bob")});

        assertTrue(changed[0]);
        List<String> rows = rows();
        assertEquals("one 1", rows.get(2));
        // two and three are inserted in one call and may share an add_time, so their order is not
        // checked.
        assertTrue(rows.containsAll(java.util.Arrays.asList("two 1", "three 1")));

        UserManager.instance().deleteUserAndInfo(mContext, user("bob"), true);
        // Only bob's two rows are removed; alice's row stays, still in state 1.
        assertArrayEquals(new String[] {"one 1"}, rows().toArray());
    }
}
