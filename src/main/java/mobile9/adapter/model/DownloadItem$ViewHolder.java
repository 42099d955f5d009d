/*
 * Looks up the views of a download row once, at construction: tap target, selection checkbox,
 * thumbnail, media image, duration, title, progress bar, and the message area with its text. When
 * the layout has a progress bar, it is tinted here through ProgressBarUtil, so binding does not
 * have to tint it.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.util.ProgressBarUtil;

public class DownloadItem$ViewHolder {

        public View tapView;
        public CheckBox checkbox;
        public ImageView thumb;
        public ImageView media;
        public TextView duration;
        public TextView title;
        public ProgressBar progressBar;
        public View messageView;
        public TextView message;

        public DownloadItem$ViewHolder(View v) {
            tapView = v.findViewById(R.id.tap);
            checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            thumb = (ImageView) v.findViewById(R.id.thumb);
            media = (ImageView) v.findViewById(R.id.media);
            title = (TextView) v.findViewById(R.id.title);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
            messageView = v.findViewById(R.id.message_wrap);
            message = (TextView) v.findViewById(R.id.message);
            duration = (TextView) v.findViewById(R.id.duration);
            // findViewById gives null when the layout lacks the id, so tinting is skipped rather
            // than failing.
            if (progressBar != null) {
                ProgressBarUtil.tintProgressBar(progressBar);
            }
        }
    }
