/*
 * Holds the play button, progress bar and duration label of a ringtone cell, found by id in the
 * item view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.util.ProgressBarUtil;

public class FileRingtones$ViewHolder {

    public ImageView mediaBtn;
    public ProgressBar progressBar;
    public TextView duration;

    public FileRingtones$ViewHolder(View itemView) {
        mediaBtn = (ImageView) itemView.findViewById(R.id.ringtones_media);
        progressBar = (ProgressBar) itemView.findViewById(R.id.ringtones_progress);
        duration = (TextView) itemView.findViewById(R.id.ringtones_duration);

        // The bar is tinted once, when the holder is created, rather than on each bind; a layout
        // without the bar skips tinting.
        if (progressBar != null) {
            ProgressBarUtil.tintProgressBar(progressBar);
        }
    }
}
