/*
 * Caches the views of a file detail cell: share and cancel buttons, a tooltip, the download button
 * with its label and progress bar, and the description and info sections with their wrappers. Each
 * view is found once by id from the item view, and one absent from the layout stays null. The
 * download progress bar is tinted through ProgressBarUtil when present.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.util.ProgressBarUtil;

public class FileDetail$ViewHolder {
        public ImageButton cancelBtn;
        public ImageButton shareBtn;
        public View tooltip;
        public TextView tooltipContent;

        // download button, label and progress
        public Button downloadBtn;
        public TextView downloadLabel;
        public ProgressBar downloadProgressBar;
        /**
         * Wrapper around the download controls, held apart from the button, label and bar inside
         * it.
         */
        public View downloadView;

        // description
        public TextView descriptionTitle;
        public TextView description;

        // info
        public TextView infoTitle;

        // author
        public TextView author;
        /**
         * Info entries keep their wrapper rows apart from their text; FileDetail makes the wrapper
         * visible, not only the text, when an entry has content.
         */
        public View authorView;

        // timestamp
        public TextView timestamp;
        public View timestampView;

        // folder
        public TextView folder;
        public View folderView;

        /**
         * Each lookup is independent of the others, so the order of these calls does not matter.
         */
        public FileDetail$ViewHolder(View itemView) {
            shareBtn = (ImageButton) itemView.findViewById(R.id.share);
            tooltip = itemView.findViewById(R.id.tooltip);
            tooltipContent = (TextView) itemView.findViewById(R.id.tooltip_content);

            downloadView = itemView.findViewById(R.id.download_wrap);
            downloadLabel = (TextView) itemView.findViewById(R.id.download_label);
            downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.download_progress);
            cancelBtn = (ImageButton) itemView.findViewById(R.id.cancel);
            downloadBtn = (Button) itemView.findViewById(R.id.download);

            descriptionTitle = (TextView) itemView.findViewById(R.id.description_title);
            description = (TextView) itemView.findViewById(R.id.description);

            infoTitle = (TextView) itemView.findViewById(R.id.info_title);

            authorView = itemView.findViewById(R.id.author_wrap);
            author = (TextView) itemView.findViewById(R.id.author);

            timestampView = itemView.findViewById(R.id.timestamp_wrap);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);

            folderView = itemView.findViewById(R.id.folder_wrap);
            folder = (TextView) itemView.findViewById(R.id.folder);

            if (downloadProgressBar != null) {
                ProgressBarUtil.tintProgressBar(downloadProgressBar);
            }
        }
    }
