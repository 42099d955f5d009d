/*
 * Receives the app component picked from the send list, together with the MIME type the adapter
 * was built for.
 */
package mobile9.adapter;

import android.content.ComponentName;

public interface SendAdapter$Listener {
        void onComponentSelected(ComponentName componentName, String mimeType);
    }
