/*
 * Tints a ProgressBar with the app's primary color, and ignores a null bar. Above API 10 it puts
 * an SRC_IN color filter on both the progress and the indeterminate drawables. On API 10 and below
 * it swaps in a horizontal progress drawable and sets a fixed height instead. It relies on
 * ResourcesUtil having been initialized.
 */
package mobile9.util;

import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.ProgressBar;

import com.mobile9.cronus.R;

public class ProgressBarUtil {
    public static void tintProgressBar(ProgressBar progressBar) {
        if (progressBar != null) {
            int tintColor = ResourcesUtil.getColor(R.color.colorPrimary);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                progressBar.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                progressBar
                        .getIndeterminateDrawable()
                        .setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } else {
                progressBar.setProgressDrawable(ResourcesUtil.getDrawable(R.drawable.progress_horizontal));
                // 8 dp becomes pixels at the system density, for example 16 px at density 2.0.
                progressBar.getLayoutParams().height = Utils.dpToPx(8);
            }
        }
    }
}
