/*
 * Every method returns the URI from normalizeScheme, and the code argument never changes the
 * result.
 */
package com.mivorio.dev661033.app727779;

import android.net.Uri;

/**
 * Gets a link's URI ready for the intent that hands it to another app.
 */
public class IntentBuilder {

    /**
     * The URI with its scheme in lower case, the form that intent filters match. code is the
     * caller's tag for the kind of link (dial, message, map, store, video); it does not change
     * the URI.
     */
    public static Uri prepareUri(Uri uri, int code) {
        // normalizeScheme lower-cases only the scheme. A scheme written HTTP becomes http, and the
        // host, path and query are left as they are.
        return uri.normalizeScheme();
    }

    /** Same as prepareUri. */
    public static Uri buildUri(Uri uri, int code) {
        return prepareUri(uri, code);
    }

    /** Same as prepareUri. */
    public static Uri prepare(Uri uri, int code) {
        return prepareUri(uri, code);
    }

    /** The URI to hand to a browser, its scheme in lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
