/*
 * Sets a downloaded image file as the system wallpaper on a background thread. applyWallpaper
 * first reads only the image bounds; an image bigger than the desired wallpaper size in both
 * dimensions is downsampled, scaled to fill that size and centre-cropped before setBitmap, while
 * any other image is streamed to setStream unchanged. A WallpaperSetToast is posted only after one
 * of those calls succeeds.
 */
package mobile9.common;

import android.app.WallpaperManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Started by FileHandler.setWallpaper only after it has checked that the file exists.
 */
class WallpaperTask extends AsyncTask<Void, Void, Void> {

    final FileHandler handler;

    @Override
    protected Void doInBackground(Void... params) {
        return applyWallpaper();
    }

    private File file;

    public WallpaperTask(FileHandler handler, File file) {
        this.handler = handler;
        this.file = file;
    }

    private Void applyWallpaper() {
        Bitmap screen = null;
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(handler.context);
        // When the manager reports a zero or negative desired size, the screen size becomes the
        // target.
        int dmw = wallpaperManager.getDesiredMinimumWidth();
        int dmh = wallpaperManager.getDesiredMinimumHeight();
        if (dmw <= 0 || dmh <= 0) {
            dmw = ScreenSize.getWidth();
            dmh = ScreenSize.getHeight();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; for a file
        // that cannot be decoded they are -1, which sends it to the streaming branch.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int w = options.outWidth, h = options.outHeight;
        // Only images larger than the target in both dimensions are resized; a 3000x2000 image
        // against a 960x800 target enters here, a 900x2000 one is streamed as is.
        if (w > dmw && h > dmh) {
            int sw, sh, xc = 0, yc = 0;
            // Fit the image to the desired height; crop horizontally if it ends up wider
            sw = (int) (w / (double) h * dmh);
            // Example: 3000x2000 with target 960x800 gives sw = 1.5 * 800 = 1200, wider than 960,
            // so bw marks a horizontal crop and sh stays 800.
            boolean bw = sw > dmw, bh = false;

            // The fitted image is narrower than the target; outside landscape extra-large screens
            // it keeps the target height and stays narrower, with no crop.
            if (sw < dmw) {
                Configuration config = handler.context.getResources().getConfiguration();
                boolean bls = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
                boolean bt = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

                // Landscape xlarge screens fit to the desired width and crop vertically instead
                if (bls && bt) {
                    sw = dmw;
                    sh = (int) (h / (double) w * dmw);
                    // bh is set only when the width-fitted height overflows the target, which then
                    // gets a vertical crop.
                    bh = sh > dmh;
                    bw = false;
                } else
                    sh = dmh;
            } else
                sh = dmh;

            // inSampleSize doubles while halving still leaves both sides above the scaled size, so
            // the decode never drops below it; for 3000x2000 to 1200x800 the loop stops at 2 and
            // decodes 1500x1000.
            int scale = 1;
            if (w > sw || h > sh) {
                while (h / 2 / scale > sh && w / 2 / scale > sw)
                    scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            try {
                screen = BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
                screen = Bitmap.createScaledBitmap(screen, sw, sh, false);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the decode is tried once more at double the sample size; a
                // second failure is not caught.
                System.gc();
                scale *= 2;
                o2.inSampleSize = scale;
                screen = BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
                screen = Bitmap.createScaledBitmap(screen, sw, sh, false);
            }

            if (bw || bh) {
                // bw wins over bh; the offset centres the crop, e.g. (1200 - 960) / 2 = 120 pixels
                // from the left, leaving 960x800.
                if (bw)
                    xc = (int) ((sw - dmw) / 2.0);
                else if (bh)
                    yc = (int) ((sh - dmh) / 2.0);

                Bitmap cropped;
                try {
                    cropped = Bitmap.createBitmap(screen, xc, yc, dmw, dmh);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    // The retry rebuilds the scaled bitmap from a coarser decode; xc and yc stay
                    // valid since sw and sh are unchanged.
                    o2.inSampleSize = scale * 2;
                    screen = BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
                    screen = Bitmap.createScaledBitmap(screen, sw, sh, false);
                    cropped = Bitmap.createBitmap(screen, xc, yc, dmw, dmh);
                }
                // The full scaled bitmap is recycled and the cropped one takes its place for
                // setBitmap.
                screen.recycle();
                screen = cropped;
            }

            try {
                wallpaperManager.setBitmap(screen);
            } catch (IOException e) {
                screen.recycle();
                return null;
            }
            screen.recycle();
        } else {
            // Images not larger in both dimensions are passed to the manager as the raw file
            // bytes, with no scaling done here.
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                wallpaperManager.setStream(is);
            } catch (FileNotFoundException e) {
                // Errors in the streaming path also return before the toast is posted.
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // doInBackground runs on a worker thread, so the toast is posted to the main looper. It
        // appears only once the wallpaper was set.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        WallpaperSetToast toast = new WallpaperSetToast(WallpaperTask.this);
        mainHandler.post(toast);

        return null;
    }
}
