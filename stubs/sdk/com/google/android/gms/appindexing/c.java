// Stand-in for the Google App Indexing android-app URI: holds the uri, gives its part after the package, and builds one from both.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class c {

    public final Uri a;

    public c(Uri uri) {
        this.a = uri;
    }

    /** The part of the uri after its package (authority): path, query and fragment. */
    public String a() {
        String path = a.getEncodedPath();
        String query = a.getEncodedQuery();
        String fragment = a.getEncodedFragment();
        return (path == null ? "" : path) + (query == null ? "" : "?" + query)
                + (fragment == null ? "" : "#" + fragment);
    }

    public static c a(String packageName, String rest) {
        return new c(Uri.parse("android-app://" + packageName + (rest == null ? "" : rest)));
    }
}
