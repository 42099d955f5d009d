// Stand-in for the Google App Indexing android-app URI: holds the uri, gives its part after the package, and builds one from both.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class AndroidAppUri {

    private final Uri uri;

    public AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    public Uri toUri() {
        return uri;
    }

    /** The part of the uri after its package (authority): path, query and fragment. */
    public String a() {
        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        String fragment = uri.getEncodedFragment();
        return (path == null ? "" : path) + (query == null ? "" : "?" + query)
                + (fragment == null ? "" : "#" + fragment);
    }

    public static AndroidAppUri a(String packageName, String rest) {
        return new AndroidAppUri(Uri.parse("android-app://" + packageName + (rest == null ? "" : rest)));
    }
}
