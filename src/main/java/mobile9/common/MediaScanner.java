package mobile9.common;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Asks the media scanner to scan the given files again, so the media store follows them.
 */
public class MediaScanner {
    public final Context context;
    private final File[] files;

    public MediaScanner(Context context) {
        this(context, new File[0]);
    }

    public MediaScanner(Context context, File[] files) {
        this.context = context;
        this.files = files;
    }

    public void scan() {
        if (files.length > 0) {
            String[] paths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                paths[i] = files[i].getAbsolutePath();
            }
            MediaScannerConnection.scanFile(context, paths, null, null);
        }
    }
}
