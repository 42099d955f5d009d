package mobile9.common;

import android.widget.Toast;

import com.mobile9.cronus.R;

/**
 * Main-thread confirmation posted by WallpaperTask once the wallpaper was set.
 */
class WallpaperSetToast implements Runnable {

    final WallpaperTask task;

    WallpaperSetToast(WallpaperTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.handler.context, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
    }
}
