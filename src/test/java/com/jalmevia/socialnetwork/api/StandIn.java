/*
 * Tests' side of the services' stand-in (stubs/.../ServicesStandIn), which plays the browser that a
 * WebView under Robolectric doesn't. start() runs the stand-in with the services' hosts sent to it;
 * signIn(service) gives its user with a live token and store(users) a certification store holding
 * them, for an agent; browse(webView) plays the browser on the page a login screen or dialog loaded;
 * runUntil(condition) runs the main looper until it holds; a Login records what a sign-in reports;
 * titles(bunch) lists the albums an agent gave.
 */
package com.jalmevia.socialnetwork.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.socialnetwork.standin.ServicesStandIn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandIn {

    private static final Pattern FORM = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"");

    private StandIn() {
    }

    /** Records what a login reports: success holds onSuccess's first five arguments. */
    public static final class Login implements AuthInterface.OnAuthenticatedListener {
        public String[] success;
        public Integer error;

        @Override
        public void onSuccess(String userId, String username, String password, String token, String secret,
                long time) {
            success = new String[] {userId, username, password, token, secret};
        }

        @Override
        public void onError(String username, String password, int type) {
            error = type;
        }
    }

    /** The titles of a getAlbums answer's album_entries. */
    @SuppressWarnings("unchecked")
    public static List<String> titles(Bunch albums) {
        List<String> titles = new ArrayList<String>();
        for (AlbumEntry album : (List<AlbumEntry>) albums.get("album_entries")) {
            titles.add(album.mTitle);
        }
        return titles;
    }

    public static ServicesStandIn start() throws IOException {
        return ServicesStandIn.start();
    }

    public static CertificationObject signIn(ServiceEnum service) throws IOException {
        String[] user = start().signIn(service.strName().toLowerCase());
        CertificationObject o = new CertificationObject();
        o.uid = user[0];
        o.uname = user[1];
        o.token = user[2];
        o.tokenSecret = user[3];
        o.type = service.type();
        return o;
    }

    public static ICertificationStore store(final CertificationObject... users) {
        return new ICertificationStore() {
            @Override
            public CertificationObject[] onLoad(int type) {
                // As SaveLoadUtil.load: null when there are no users.
                return users.length == 0 ? null : users;
            }

            @Override
            public boolean onSave(CertificationObject obj) {
                return true;
            }

            @Override
            public boolean onLogout(CertificationObject obj) {
                return true;
            }
        };
    }

    /**
     * Fetches the page the WebView last loaded and follows the stand-in as a WebView would: a
     * redirect goes through the client's shouldOverrideUrlLoading, a page that posts its form at
     * once starts the posted page, and a host that isn't a service's fails to load.
     */
    public static void browse(WebView view) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        client.onPageStarted(view, url, null);
        while (ServicesStandIn.serves(url)) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            String location = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
            String page = c.getResponseCode() == 200
                    ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
            c.disconnect();
            client.onPageFinished(view, url);
            Matcher form = FORM.matcher(page);
            if (location != null) {
                // A browser gives a bare host its "/" path.
                url = location.replaceFirst("^(https?://[^/?#]+)([?#]|$)", "$1/$2");
                if (client.shouldOverrideUrlLoading(view, url)) {
                    return;
                }
            } else if (form.find()) {
                url = form.group(1).replace("&amp;", "&");
            } else {
                return;
            }
            client.onPageStarted(view, url, null);
        }
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host not found", url);
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // About ten seconds, counted in sleeps: Robolectric's clock stands still while the test waits.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
