/*
 * Wraps android.net.Uri so that callers build service urls through a small immutable type. parse
 * and build each make a new URI, while the Builder forwards to an Uri.Builder and returns itself
 * for chaining.
 */
package com.jalmevia.socialnetwork.util;

import android.net.Uri;

/**
 * A service url as the agents build it: android.net.Uri's parse and builder.
 */
public final class URI {

    private final Uri mUri;

    private URI(Uri uri) {
        mUri = uri;
    }

    public static URI parse(String uriString) {
        return new URI(Uri.parse(uriString));
    }

    public Builder buildUpon() {
        return new Builder(mUri.buildUpon());
    }

    @Override
    public String toString() {
        return mUri.toString();
    }

    public static final class Builder {

        private final Uri.Builder mBuilder;

        private Builder(Uri.Builder builder) {
            mBuilder = builder;
        }

        /**
         * The path is taken as already encoded, unlike appendQueryParameter, which lets
         * Uri.Builder encode the key and value.
         */
        public Builder appendEncodedPath(String path) {
            mBuilder.appendEncodedPath(path);
            return this;
        }

        public Builder appendQueryParameter(String key, String value) {
            mBuilder.appendQueryParameter(key, value);
            return this;
        }

        public URI build() {
            return new URI(mBuilder.build());
        }
    }
}
