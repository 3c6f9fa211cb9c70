package com.jalmevia.photography.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.login.FlickrLoginActivity;
import com.jalmevia.photography.activity.login.PicasaLoginActivity;
import com.jalmevia.photography.activity.login.TwitterLoginActivity;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.service.SocialNetworkService;
import com.jalmevia.socialnetwork.api.StandIn;
import com.jalmevia.socialnetwork.standin.ServicesStandIn;

/**
 * Accounts as the app joins them: the account list, the provider chooser and a login screen, against
 * the services' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * The texts of a view in each row the list shows, laid out as a screen would, once the screen's
     * worker is idle (it swaps the rows before the UI thread notifies the list).
     */
    static List<String> shown(Activity activity, int listId, int textId) {
        if (activity instanceof CommonActivity && ((CommonActivity) activity).mWorker != null
                && ((CommonActivity) activity).mWorker.isAlive()) {
            shadowOf(((CommonActivity) activity).mWorker.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AbsListView list = (AbsListView) activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(textId);
            if (text instanceof TextView) {
                texts.add(text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : "");
            }
        }
        return texts;
    }

    /** Taps the row, then the context menu's item of that title. */
    static void contextMenu(Activity activity, int listId, int position, String title) {
        AlbumActivityTest.tap(activity, listId, position);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /**
     * Adds an account as a user does: the list's header opens the chooser, the provider's row its
     * login screen, whose page the stand-in approves; the screens then close as the system closes them.
     */
    private static void addAccount(ActivityController<AccountActivity> accounts, int provider,
            Class<? extends Activity> loginScreen) throws Exception {
        Intent chooserIntent = AlbumActivityTest.tap(accounts.get(), R.id.list_view, 0);
        ProviderChooserActivity chooser = Robolectric.buildActivity(ProviderChooserActivity.class, chooserIntent)
                .setup().get();
        shown(chooser, R.id.list_view, 0);
        Intent loginIntent = AlbumActivityTest.tap(chooser, R.id.list_view, provider);
        assertEquals(loginScreen.getName(), loginIntent.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(loginScreen, loginIntent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.webview);
        StandIn.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        StandIn.browse(web);
        StandIn.runUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(chooser).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals(true, chooser.isFinishing());
        accounts.pause().resume();
    }

    @Test
    public void usersSignedInThroughPicasaAndTwitterShowUntilSignedOut() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // The system binds the screens' DataCenter to the social network service.
        Intent bind = new Intent(app, SocialNetworkService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocialNetworkService.class),
                Robolectric.setupService(SocialNetworkService.class).onBind(bind));
        DataCenter.instance().onDestroy(app);
        ActivityController<AccountActivity> accounts = Robolectric.buildActivity(AccountActivity.class).setup();
        ListView list = (ListView) accounts.get().findViewById(R.id.list_view);
        StandIn.runUntil(() -> shown(accounts.get(), R.id.list_view, 0).isEmpty() && list.getChildCount() > 0);

        // Picasa's user feed comes gzipped, as the login screen asks.
        addAccount(accounts, 0, PicasaLoginActivity.class);
        addAccount(accounts, 2, TwitterLoginActivity.class);
        StandIn.runUntil(() -> shown(accounts.get(), R.id.list_view, R.id.buddy_name).size() == 2);
        List<String> names = shown(accounts.get(), R.id.list_view, R.id.buddy_name);
        assertEquals(true, names.contains("Test User") && names.contains("tester"));

        contextMenu(accounts.get(), R.id.list_view, 1 + names.indexOf("tester"),
                accounts.get().getString(R.string.menu_logout));
        StandIn.runUntil(() -> shown(accounts.get(), R.id.list_view, R.id.buddy_name).equals(List.of("Test User")));
    }

    /** A WebView that records the thread which loads its page. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        static Thread sLoader;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            sLoader = Thread.currentThread();
            super.loadUrl(url);
        }
    }

    /**
     * The Flickr and Twitter login screens fetch their request token on the worker and load the
     * page on the UI thread; with the service out of reach they close the wait and say so.
     */
    @Test
    @Config(shadows = ShadowLoadingWebView.class)
    public void loginScreensLoadThePageOnTheUiThreadOrSayTheServiceIsOut() throws Exception {
        StandIn.start();
        List<Class<? extends CommonActivity>> screens = List.of(FlickrLoginActivity.class, TwitterLoginActivity.class);
        for (Class<? extends CommonActivity> screen : screens) {
            ShadowLoadingWebView.sLoader = null;
            CommonActivity login = Robolectric.buildActivity(screen).setup().get();
            WebView web = (WebView) login.findViewById(R.id.webview);
            StandIn.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
            assertEquals(Looper.getMainLooper().getThread(), ShadowLoadingWebView.sLoader);
        }

        String port = System.getProperty(ServicesStandIn.PORT_PROPERTY);
        System.setProperty(ServicesStandIn.PORT_PROPERTY, "1"); // nothing listens: connection refused
        try {
            for (Class<? extends CommonActivity> screen : screens) {
                ShadowToast.reset();
                CommonActivity login = Robolectric.buildActivity(screen).setup().get();
                shadowOf(login.mWorker.getLooper()).idle();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals(login.getString(R.string.error_service_not_available), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            System.setProperty(ServicesStandIn.PORT_PROPERTY, port);
        }
    }
}
