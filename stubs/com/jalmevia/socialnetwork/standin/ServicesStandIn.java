/*
 * Stand-in for the web APIs of Facebook (Graph), Flickr, Twitter and Google's Picasa, which can't be
 * reached here: one small HTTP server on 127.0.0.1 that answers the requests the socialnetwork
 * agents and the login screens send, at the paths they use. Sign-in is not rebuilt: each service
 * has one user, an authorize page approves at once and redirects to the callback with a verifier,
 * and no signature or app key is checked. The rest does the real work: it issues request and access
 * tokens and answers only to live ones, and keeps the user's albums and uploaded photos in memory:
 * Facebook's albums and photos, Flickr's photosets and the photos uploaded to the user's
 * photostream and added to them, Twitter's tweets with media, Picasa's albums (listed, created)
 * and the photos posted to them.
 * start() runs it and routes the services' hosts to it through a JVM-wide URL stream handler, so the
 * app's URLs stay as they are: https://graph.facebook.com/me goes to http://127.0.0.1:PORT/graph.facebook.com/me.
 */
package com.jalmevia.socialnetwork.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServicesStandIn {

    public static final String FACEBOOK = "facebook";
    public static final String FLICKR = "flickr";
    public static final String TWITTER = "twitter";
    public static final String PICASA = "picasa";

    /** The hosts (and their subdomains) sent here. */
    private static final String[] HOSTS = {"facebook.com", "flickr.com", "staticflickr.com", "twitter.com",
            "google.com", "googleusercontent.com"};
    public static final String PORT_PROPERTY = "socialnetwork.standin.port";
    private static final String ROUTED_PROPERTY = "socialnetwork.standin.routed";
    private static final String FB_INVALID_TOKEN =
            "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\",\"code\":190}}";
    /** A 1x1 GIF: every buddy icon and thumbnail. */
    private static final byte[] ICON = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, 0, 0, 0, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2,
            'D', 1, 0, ';'};

    private static ServicesStandIn sInstance;

    public static final class Album {
        public final String id;
        public final String title;
        public final String summary;
        public final long created = System.currentTimeMillis();
        public final List<Photo> photos = new ArrayList<Photo>();

        Album(String id, String title, String summary) {
            this.id = id;
            this.title = title;
            this.summary = summary;
        }
    }

    public static final class Photo {
        public final String id;
        public final String fileName;
        public final String message;
        public final byte[] data;

        Photo(String id, String fileName, String message, byte[] data) {
            this.id = id;
            this.fileName = fileName;
            this.message = message;
            this.data = data;
        }
    }

    private static final class Account {
        final String uid;
        final String name;
        final List<Album> albums = new ArrayList<Album>();
        /** Photos the user posted outside any album: Flickr's photostream, Twitter's tweets. */
        final List<Photo> photos = new ArrayList<Photo>();

        Account(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    /** A request token (callback, then verifier once approved) or an access token. */
    private static final class Token {
        final String service;
        final String secret;
        final boolean access;
        String callback;
        String verifier;

        Token(String service, String secret, boolean access) {
            this.service = service;
            this.secret = secret;
            this.access = access;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Token> mTokens = new HashMap<String, Token>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1;

    private ServicesStandIn() throws IOException {
        mAccounts.put(FACEBOOK, new Account("100001", "Test User"));
        mAccounts.put(FLICKR, new Account("12345@N01", "tester"));
        mAccounts.put(TWITTER, new Account("42", "tester"));
        mAccounts.put(PICASA, new Account("tester", "Test User"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        mServer.start();
    }

    /**
     * The running stand-in (one per class loader), with the services' hosts sent to it JVM-wide:
     * the handler reads the port at each connection, so the latest start() wins.
     */
    public static synchronized ServicesStandIn start() throws IOException {
        if (sInstance == null) {
            sInstance = new ServicesStandIn();
        }
        System.setProperty(PORT_PROPERTY, Integer.toString(sInstance.mServer.getAddress().getPort()));
        // URL takes one factory per JVM; a test JVM may load this class in several class loaders.
        synchronized (URL.class) {
            if (System.getProperty(ROUTED_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory(new Router());
                System.setProperty(ROUTED_PROPERTY, "true");
            }
        }
        return sInstance;
    }

    /** Signs the service's user in as the login screen would: {uid, name, access token, token secret}. */
    public synchronized String[] signIn(String service) {
        Account a = mAccounts.get(service);
        String token = issue(service, true);
        return new String[] {a.uid, a.name, token, mTokens.get(token).secret};
    }

    /** Whether a URL's host is one of the services' (and so is answered here). */
    public static boolean serves(String url) {
        try {
            return Router.routed(new java.net.URI(url).getHost());
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    public synchronized String addAlbum(String service, String title) {
        return addAlbum(mAccounts.get(service), title, null).id;
    }

    public synchronized List<Album> albums(String service) {
        return new ArrayList<Album>(mAccounts.get(service).albums);
    }

    /** The photos in the user's album of that id, or (id empty) those posted outside any album. */
    public synchronized List<Photo> photos(String service, String albumId) {
        Account a = mAccounts.get(service);
        return new ArrayList<Photo>(albumId == null || albumId.isEmpty() ? a.photos : find(a, albumId).photos);
    }

    private Album addAlbum(Account a, String title, String summary) {
        Album album = new Album(Integer.toString(mNextId++), title, summary);
        a.albums.add(album);
        return album;
    }

    private String issue(String service, boolean access) {
        String token = service + Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
        mTokens.put(token, new Token(service, Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE), access));
        return token;
    }

    /** The user of a live access token of the service, or null. */
    private Account user(String service, String token) {
        Token t = token == null ? null : mTokens.get(token);
        return t != null && t.access && t.service.equals(service) ? mAccounts.get(service) : null;
    }

    private String requestToken(String service, String callback) {
        String token = issue(service, false);
        mTokens.get(token).callback = callback;
        return "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + mTokens.get(token).secret;
    }

    /** The user approves at once: back to the callback with the token and a verifier. */
    private String authorize(String service, String token) {
        Token t = mTokens.get(token);
        if (t == null || t.access || !t.service.equals(service) || t.callback == null) {
            return null;
        }
        t.verifier = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
        return t.callback + (t.callback.indexOf('?') < 0 ? "?" : "&") + "oauth_token=" + token
                + "&oauth_verifier=" + t.verifier;
    }

    /** An approved request token and its verifier for an access token: "oauth_token=..&oauth_token_secret=..". */
    private String exchange(String service, String token, String verifier) {
        Token t = token == null ? null : mTokens.get(token);
        if (t == null || t.access || !t.service.equals(service) || t.verifier == null
                || !t.verifier.equals(verifier)) {
            return null;
        }
        mTokens.remove(token);
        String access = issue(service, true);
        return "oauth_token=" + access + "&oauth_token_secret=" + mTokens.get(access).secret;
    }

    private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getRawPath();
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "/" : path.substring(slash);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), "&", p);
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), "&", p);
        }
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type).forEach(p::putIfAbsent);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            parse(auth.substring(6).replace("\"", ""), ",", p);
        }
        if (rest.endsWith("/picture") || host.endsWith("staticflickr.com") || host.endsWith("googleusercontent.com")
                || rest.startsWith("/1/users/profile_image")) {
            send(ex, 200, "image/gif", ICON);
        } else if (host.endsWith("facebook.com")) {
            facebook(ex, rest, p, type, body);
        } else if (host.endsWith("flickr.com")) {
            flickr(ex, rest, p);
        } else if (host.endsWith("twitter.com")) {
            twitter(ex, rest, p);
        } else if (host.endsWith("google.com")) {
            google(ex, rest, p, body);
        } else {
            send(ex, 404, "text/plain", "no such host " + host);
        }
    }

    private void facebook(HttpExchange ex, String rest, Map<String, String> p, String type, byte[] body)
            throws IOException, JSONException {
        if (rest.equals("/oauth/authorize")) {
            String token = issue(FACEBOOK, true);
            redirect(ex, p.get("redirect_uri") + "#access_token=" + token + "&expires_in=5183999");
            return;
        }
        if (rest.equals("/oauth/access_token")) {
            if (user(FACEBOOK, p.get("fb_exchange_token")) == null) {
                send(ex, 400, "application/json", FB_INVALID_TOKEN);
            } else {
                // The answer's expires is a fixed 5183999 seconds for every exchange, whatever
                // token was sent in.
                send(ex, 200, "text/plain", "access_token=" + issue(FACEBOOK, true) + "&expires=5183999");
            }
            return;
        }
        Account a = user(FACEBOOK, p.get("access_token"));
        if (a == null && type != null && type.startsWith("multipart/form-data")) {
            a = user(FACEBOOK, multipart(body, type).get("access_token"));
        }
        if (a == null) {
            send(ex, 400, "application/json", FB_INVALID_TOKEN);
            return;
        }
        String[] seg = rest.substring(1).split("/");
        boolean self = seg[0].equals("me") || seg[0].equals(a.uid);
        boolean post = "POST".equals(ex.getRequestMethod());
        JSONObject json = null;
        if (seg.length == 1 && self) {
            // The user holds only id, name, link and updated_time, and updated_time is always
            // graphTime(0), the Unix epoch in UTC, where the Graph API gives the account's real
            // update time.
            json = new JSONObject().put("id", a.uid).put("name", a.name)
                    .put("link", "http://www.facebook.com/" + a.uid).put("updated_time", graphTime(0));
        } else if (seg.length == 2 && self && seg[1].equals("albums")) {
            if (post) {
                json = new JSONObject().put("id", addAlbum(a, p.get("name"), p.get("description")).id);
            } else {
                JSONArray data = new JSONArray();
                for (Album album : a.albums) {
                    data.put(graphAlbum(album));
                }
                json = new JSONObject().put("data", data);
            }
        } else if (seg.length == 2 && self && seg[1].equals("friends")) {
            // The friend list is always empty here, whatever friends a real account has.
            json = new JSONObject().put("data", new JSONArray());
        } else if (seg.length == 2 && seg[1].equals("photos") && post) {
            Album album = self ? null : find(a, seg[0]);
            if (album == null) {
                album = find(a, null);
            }
            Photo photo = photo(p, "photo", p.get("message"));
            album.photos.add(photo);
            json = new JSONObject().put("id", photo.id);
        } else if (seg.length == 1 && find(a, seg[0]) != null) {
            json = graphAlbum(find(a, seg[0])).put("description", find(a, seg[0]).summary);
        }
        if (json == null) {
            send(ex, 400, "application/json",
                    "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request\",\"code\":100}}");
        } else {
            send(ex, 200, "application/json", json.toString());
        }
    }

    /** The album of that id, or (id null) the one photos posted to the user go to (also Picasa's drop box). */
    private Album find(Account a, String id) {
        for (Album album : a.albums) {
            if (id == null ? album.title.equals("Mobile Uploads") : album.id.equals(id)) {
                return album;
            }
        }
        return id == null ? addAlbum(a, "Mobile Uploads", null) : null;
    }

    /** A new photo of the request's file part, with its file name. */
    private Photo photo(Map<String, String> p, String part, String message) {
        return new Photo(Integer.toString(mNextId++), p.get(part + ".filename"), message,
                p.get(part).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Photo byId(List<Photo> photos, String id) {
        for (Photo photo : photos) {
            if (photo.id.equals(id)) {
                return photo;
            }
        }
        return null;
    }

    private JSONObject graphAlbum(Album album) throws JSONException {
        // An album with photos reports the time of this request as updated_time, and otherwise its
        // creation time; can_upload is always true, where the Graph API reports the album's last
        // change and the user's real permission.
        long updated = album.photos.isEmpty() ? album.created : System.currentTimeMillis();
        return new JSONObject().put("id", album.id).put("name", album.title).put("count", album.photos.size())
                .put("created_time", graphTime(album.created)).put("updated_time", graphTime(updated))
                .put("can_upload", true);
    }

    private void flickr(HttpExchange ex, String rest, Map<String, String> p) throws IOException, JSONException {
        String token = p.get("oauth_token");
        if (rest.equals("/services/oauth/request_token")) {
            send(ex, 200, "text/plain", requestToken(FLICKR, p.get("oauth_callback")));
        } else if (rest.equals("/services/oauth/authorize")) {
            redirect(ex, authorize(FLICKR, token));
        } else if (rest.startsWith("/services/oauth/access_token")) {
            String access = exchange(FLICKR, token, p.get("oauth_verifier"));
            Account a = mAccounts.get(FLICKR);
            send(ex, access == null ? 401 : 200, "text/plain", access == null ? "oauth_problem=token_rejected"
                    : "fullname=" + enc(a.name) + "&" + access + "&user_nsid=" + enc(a.uid) + "&username=" + enc(a.name));
        } else if (rest.equals("/services/rest")) {
            Account a = user(FLICKR, token);
            JSONObject json = new JSONObject().put("stat", "ok");
            if (a == null) {
                json.put("stat", "fail").put("code", 98).put("message", "Invalid auth token");
            } else if ("flickr.people.getInfo".equals(p.get("method"))) {
                // Every user gets iconserver "1" and iconfarm 1, and every staticflickr.com
                // request is answered with the 1x1 GIF, so no real buddy icon is served.
                json.put("person", new JSONObject().put("id", a.uid).put("nsid", a.uid).put("iconserver", "1")
                        .put("iconfarm", 1).put("username", new JSONObject().put("_content", a.name)));
            } else if ("flickr.photosets.getList".equals(p.get("method"))) {
                JSONArray sets = new JSONArray();
                for (Album album : a.albums) {
                    // Each photoset reports 0 videos, date_update "0" and no primary photo, where
                    // Flickr gives the set's real counts, last update time and cover photo.
                    sets.put(new JSONObject().put("id", album.id).put("photos", album.photos.size()).put("videos", 0)
                            .put("date_create", Long.toString(album.created / 1000)).put("date_update", "0")
                            .put("title", new JSONObject().put("_content", album.title)));
                }
                json.put("photosets", new JSONObject().put("total", sets.length()).put("photoset", sets));
            } else if ("flickr.photosets.addPhoto".equals(p.get("method"))) {
                Album album = find(a, p.get("photoset_id"));
                Photo photo = byId(a.photos, p.get("photo_id"));
                if (album == null || photo == null) {
                    json.put("stat", "fail").put("code", album == null ? 1 : 2)
                            .put("message", album == null ? "Photoset not found" : "Photo not found");
                } else {
                    album.photos.add(photo);
                }
            } else {
                // Every other method fails here with code 112, even ones Flickr offers.
                json.put("stat", "fail").put("code", 112).put("message", "Method not found");
            }
            send(ex, 200, "application/json", json.toString());
        } else if (rest.equals("/services/upload/")) {
            Account a = user(FLICKR, token);
            // Only the description is kept, as the photo's message; other upload arguments such as
            // title, tags or privacy are ignored, and the photo goes only to the photostream.
            Photo photo = a == null ? null : photo(p, "photo", p.get("description"));
            if (photo != null) {
                a.photos.add(photo);
            }
            send(ex, 200, "text/xml", photo == null ? "<rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\" /></rsp>"
                    : "<rsp stat=\"ok\"><photoid>" + photo.id + "</photoid></rsp>");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void twitter(HttpExchange ex, String rest, Map<String, String> p) throws IOException, JSONException {
        Account a = mAccounts.get(TWITTER);
        if (rest.equals("/oauth/request_token")) {
            send(ex, 200, "text/plain", requestToken(TWITTER, p.get("oauth_callback")));
        } else if (rest.equals("/oauth/authorize")) {
            // The login screen's client takes no link or redirect: the page posts its form at once.
            String callback = authorize(TWITTER, p.get("oauth_token"));
            send(ex, callback == null ? 401 : 200, "text/html", "<html><body onload=\"document.forms[0].submit()\">"
                    + "<form method=\"post\" action=\"" + String.valueOf(callback).replace("&", "&amp;") + "\">"
                    + "<input type=\"submit\" value=\"Authorize app\"></form></body></html>");
        } else if (rest.equals("/oauth/access_token")) {
            String access = exchange(TWITTER, p.get("oauth_token"), p.get("oauth_verifier"));
            send(ex, access == null ? 401 : 200, "text/plain", access == null ? "Invalid request token"
                    : access + "&user_id=" + a.uid + "&screen_name=" + enc(a.name));
        } else if (rest.equals("/1/account/verify_credentials.json")) {
            boolean known = user(TWITTER, p.get("oauth_token")) != null;
            // The user object holds only id, as a string, and screen_name, where Twitter's has a
            // numeric id, id_str and many more fields.
            send(ex, known ? 200 : 401, "application/json", known
                    ? new JSONObject().put("id", a.uid).put("screen_name", a.name).toString()
                    : "{\"error\":\"Could not authenticate you.\"}");
        } else if (rest.equals("/1/statuses/update_with_media.json")) {
            boolean known = user(TWITTER, p.get("oauth_token")) != null;
            Photo photo = known ? photo(p, "media[]", p.get("status")) : null;
            if (known) {
                a.photos.add(photo);
            }
            // The answer holds only id_str and text, where Twitter returns the whole tweet with
            // its user and media entities.
            send(ex, known ? 200 : 401, "application/json", known
                    ? new JSONObject().put("id_str", photo.id).put("text", photo.message).toString()
                    : "{\"error\":\"Could not authenticate you.\"}");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void google(HttpExchange ex, String rest, Map<String, String> p, byte[] body)
            throws IOException, JSONException {
        String token = p.get("oauth_token");
        if (rest.equals("/accounts/OAuthGetRequestToken")) {
            send(ex, 200, "text/plain", requestToken(PICASA, p.get("oauth_callback")));
        } else if (rest.equals("/accounts/OAuthAuthorizeToken")) {
            redirect(ex, authorize(PICASA, token));
        } else if (rest.equals("/accounts/OAuthGetAccessToken")) {
            String access = exchange(PICASA, token, p.get("oauth_verifier"));
            send(ex, access == null ? 400 : 200, "text/plain", access == null ? "Invalid token" : access);
        } else if (rest.startsWith("/data/feed/api/user/default")) {
            Account a = user(PICASA, token);
            if (a == null) {
                send(ex, 401, "text/plain", "Token invalid");
                return;
            }
            String album = rest.startsWith("/data/feed/api/user/default/albumid/") ? rest.substring(36) : null;
            if ("POST".equals(ex.getRequestMethod())) {
                picasaPost(ex, a, album, body);
                return;
            }
            // Any GET under user/default, an album's own feed included, answers with the user's
            // album list and no photo entries, where Picasa gives an album feed its photos.
            JSONArray entries = new JSONArray();
            for (Album each : a.albums) {
                entries.put(picasaAlbum(each));
            }
            JSONObject feed = new JSONObject().put("updated", text(atomTime(System.currentTimeMillis())))
                    .put("gphoto$user", text(a.uid)).put("gphoto$nickname", text(a.name))
                    .put("gphoto$thumbnail", text("https://lh3.googleusercontent.com/" + a.uid + "/s48-c/photo.jpg"))
                    .put("entry", entries);
            send(ex, 200, "application/json", new JSONObject().put("feed", feed).toString());
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /**
     * To the user's feed, an Atom album entry: a new album. To an album's feed ("default": the drop
     * box), a photo: its Atom entry (title, summary) and its bytes, as multipart/related. Each
     * answers its new entry.
     */
    private void picasaPost(HttpExchange ex, Account a, String albumId, byte[] body) throws IOException, JSONException {
        if (albumId == null) {
            String entry = new String(body, StandardCharsets.UTF_8);
            JSONObject album = picasaAlbum(addAlbum(a, element(entry, "title"), element(entry, "summary")));
            send(ex, 201, "application/json", new JSONObject().put("entry", album).toString());
            return;
        }
        Album album = find(a, albumId.equals("default") ? null : albumId);
        if (album == null) {
            send(ex, 404, "text/plain", "No album found.");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<String[]> parts = type == null || !type.startsWith("multipart/related") ? null : parts(body, type);
        if (parts == null || parts.size() != 2) {
            send(ex, 400, "text/plain", "Expected an Atom entry and the photo as multipart/related.");
            return;
        }
        String atom = new String(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        Photo photo = new Photo(Integer.toString(mNextId++), element(atom, "title"), element(atom, "summary"),
                parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1));
        album.photos.add(photo);
        // The new entry holds only its id, title and album id, without the content link or size
        // that Picasa's photo entries carry.
        JSONObject entry = new JSONObject().put("gphoto$id", text(photo.id)).put("title", text(photo.fileName))
                .put("gphoto$albumid", text(album.id));
        send(ex, 201, "application/json", new JSONObject().put("entry", entry).toString());
    }

    private static JSONObject picasaAlbum(Album album) throws JSONException {
        // published and updated are both the album's creation time, whatever photos were added
        // since.
        return new JSONObject().put("gphoto$id", text(album.id)).put("title", text(album.title))
                .put("summary", text(album.summary == null ? "" : album.summary))
                .put("gphoto$numphotos", new JSONObject().put("$t", album.photos.size()))
                .put("published", text(atomTime(album.created))).put("updated", text(atomTime(album.created)));
    }

    /** The text of an XML element, entities decoded; null when absent. */
    private static String element(String xml, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(xml);
        return !m.find() ? null : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String atomTime(long millis) {
        SimpleDateFormat atom = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        atom.setTimeZone(TimeZone.getTimeZone("UTC"));
        return atom.format(new Date(millis));
    }

    private static JSONObject text(String value) throws JSONException {
        return new JSONObject().put("$t", value);
    }

    private static String graphTime(long millis) {
        SimpleDateFormat graph = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        graph.setTimeZone(TimeZone.getTimeZone("UTC"));
        return graph.format(new Date(millis));
    }

    /** Decoded "k=v" pairs split by sep; a key already there stays. */
    private static void parse(String s, String sep, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null) {
            return;
        }
        for (String pair : s.split(sep)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = URLDecoder.decode(pair.substring(0, eq).trim(), "UTF-8");
                if (!into.containsKey(key)) {
                    into.put(key, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    /**
     * The parts of a multipart/form-data body by name, bytes as ISO-8859-1 text; a file part's
     * name also gives "name.filename".
     */
    private static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> parts = new HashMap<String, String>();
        for (String[] part : parts(body, type)) {
            String name = attribute(part[0], "name");
            if (name != null) {
                parts.put(name, part[1]);
                if (attribute(part[0], "filename") != null) {
                    parts.put(name + ".filename", attribute(part[0], "filename"));
                }
            }
        }
        return parts;
    }

    /** The {headers, content} of each part of a multipart body, in order, bytes as ISO-8859-1 text. */
    private static List<String[]> parts(byte[] body, String type) {
        List<String[]> parts = new ArrayList<String[]>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
        int start = all.indexOf(delimiter);
        while (start >= 0) {
            int headers = start + delimiter.length() + 2;
            int end = all.indexOf("\r\n" + delimiter, headers);
            int blank = all.indexOf("\r\n\r\n", headers);
            if (end < 0 || blank < 0 || blank > end) {
                break;
            }
            parts.add(new String[] {all.substring(headers, blank), all.substring(blank + 4, end)});
            start = end + 2;
        }
        return parts;
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf("; " + name + "=\"");
        return at < 0 ? null : head.substring(at + name.length() + 4, head.indexOf('"', at + name.length() + 4));
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        if (location == null) {
            send(ex, 401, "text/plain", "Invalid request token");
            return;
        }
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Gzipped when the request asks for it. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && body.length > 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * http(s) URLs to the services' hosts go to the stand-in whose port is set; others go out as
     * usual, through handlers taken before the factory was set.
     */
    private static final class Router implements URLStreamHandlerFactory {
        private final URL mHttp;
        private final URL mHttps;

        Router() throws IOException {
            mHttp = new URL("http://127.0.0.1/");
            mHttps = new URL("https://127.0.0.1/");
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty(PORT_PROPERTY);
                    if (port != null && routed(u.getHost())) {
                        return new URL(mHttp, "http://127.0.0.1:" + port + "/" + u.getHost() + u.getFile())
                                .openConnection();
                    }
                    return new URL("https".equals(u.getProtocol()) ? mHttps : mHttp, u.toExternalForm())
                            .openConnection();
                }
            };
        }

        private static boolean routed(String host) {
            for (String h : HOSTS) {
                if (host != null && host.equals(h) || host.endsWith("." + h)) {
                    return true;
                }
            }
            return false;
        }
    }
}
