// Stand-in for the Google App Indexing thing: the name, url and properties its builder collected.
package com.google.android.gms.appindexing;

import android.net.Uri;
import android.os.Bundle;

public class Thing {

    private final Bundle values;

    Thing(Bundle values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    /** Stand-in for the thing builder: collects the name, url and properties it is given. */
    public static class Builder {

        private final Bundle values = new Bundle();

        public Builder() {
        }

        public Builder setName(String name) {
            values.putString("name", name);
            return this;
        }

        public Builder put(String key, String value) {
            values.putString(key, value);
            return this;
        }

        public Builder setUrl(Uri url) {
            values.putString("url", url == null ? null : url.toString());
            return this;
        }

        public Thing build() {
            return new Thing(new Bundle(values));
        }
    }
}
