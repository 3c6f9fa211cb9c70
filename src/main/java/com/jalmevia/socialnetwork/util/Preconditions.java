package com.jalmevia.socialnetwork.util;

public final class Preconditions {

    private Preconditions() {
    }

    /** Throws NullPointerException when reference is null, else hands it back. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
