// Stand-in for the Google App Indexing action builder.
package com.google.android.gms.appindexing;

import android.os.Bundle;

public class b {

    private final String type;
    private Bundle thing;

    public b(String type) {
        this.type = type;
    }

    public b a(Bundle thing) {
        this.thing = thing;
        return this;
    }

    public a a() {
        return new a(type, thing);
    }
}
