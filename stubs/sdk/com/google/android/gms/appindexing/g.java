// Stand-in for the Google App Indexing thing builder: collects the name, url and properties it is given.
package com.google.android.gms.appindexing;

import android.net.Uri;
import android.os.Bundle;

public class g {

    private final Bundle values = new Bundle();

    public g() {
    }

    public g a(String name) {
        values.putString("name", name);
        return this;
    }

    public g a(String key, String value) {
        values.putString(key, value);
        return this;
    }

    public g a(Uri url) {
        values.putString("url", url == null ? null : url.toString());
        return this;
    }

    public Bundle b() {
        return new Bundle(values);
    }
}
