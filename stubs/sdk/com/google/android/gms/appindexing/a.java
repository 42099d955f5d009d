// Stand-in for the Google App Indexing action: holds the action type and the thing it is about.
package com.google.android.gms.appindexing;

import android.os.Bundle;

public class a {

    public final String type;
    public final Bundle thing;

    a(String type, Bundle thing) {
        this.type = type;
        this.thing = thing;
    }
}
