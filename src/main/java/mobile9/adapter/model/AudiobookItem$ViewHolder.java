/*
 * Looks up the views of one audiobook track row by id, once per row view; any of them is null when
 * the layout lacks that id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.util.ProgressBarUtil;

/**
 * media, progressBar and duration are handed to the row's RingtonesItem for playback.
 */
public class AudiobookItem$ViewHolder {

    public ImageView media;
    public ProgressBar progressBar;
    public TextView duration;
    public TextView title;

    public AudiobookItem$ViewHolder(View itemView) {
        media = (ImageView) itemView.findViewById(R.id.media);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        duration = (TextView) itemView.findViewById(R.id.duration);
        title = (TextView) itemView.findViewById(R.id.title);
        // The tint is set once here rather than in AudiobookItem.bindViewHolder, and only when the
        // layout has a progress view.
        if (progressBar != null) {
            ProgressBarUtil.tintProgressBar(progressBar);
        }
    }
}
