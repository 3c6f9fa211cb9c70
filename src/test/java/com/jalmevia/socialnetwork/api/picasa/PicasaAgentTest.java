package com.jalmevia.socialnetwork.api.picasa;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jalmevia.socialnetwork.api.AlbumEntry;
import com.jalmevia.socialnetwork.api.Bunch;
import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.StandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicasaAgentTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheUsersAlbumsAndCreatesOne() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.PICASA);
        StandIn.start().addAlbum("picasa", "Holidays");
        PicasaAgent agent = new PicasaAgent(mContext, ServiceEnum.PICASA, StandIn.store(user));

        Bunch created = agent.createAlbum(user.uid, "Rock & Roll", "Songs", false);
        AlbumEntry album = (AlbumEntry) created.get("album_entries");
        // The title comes back with its & intact, through both the request and the answer.
        assertEquals("Rock & Roll", album.mTitle);
        assertEquals("Songs", album.mSummary);

        Bunch albums = agent.getAlbums(user.uid);
        // The default of -1 makes a missing err_code fail rather than pass as 0.
        assertEquals(0, albums.getInt("err_code", -1));
        List<String> titles = StandIn.titles(albums);
        assertEquals(Arrays.asList("Holidays", "Rock & Roll"), titles.subList(titles.size() - 2, titles.size()));
    }
}
