// Stand-in for the AerServ video cache: no video is ever downloaded, so there is nothing to clear.
package com.aerserv.sdk.dao;

import android.content.Context;

public class VideoFileCache {

    public static void clearCache(Context context) {
    }
}
