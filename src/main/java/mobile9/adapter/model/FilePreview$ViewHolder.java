/*
 * Holds the views of a file preview cell, found by id in the item view: the preview image, the
 * video and GIF play buttons, an audio image, a logo, a loading indicator, a duration label and a
 * generic preview view. The preview binder chooses which of these to show from the file's family
 * and category.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.mobile9.cronus.R;

public class FilePreview$ViewHolder {

    public ImageView logo;
    public ImageView previewImg;
    public ImageView audio;
    public ImageView videoMediaBtn;
    public GifImageView gif;
    public View gifBtn;
    public ProgressBar loadingIndicator;
    public TextView videoDuration;
    public View preview;

    public FilePreview$ViewHolder(View itemView) {
        logo = (ImageView) itemView.findViewById(R.id.logo);
        previewImg = (ImageView) itemView.findViewById(R.id.preview_img);
        audio = (ImageView) itemView.findViewById(R.id.audio);
        videoMediaBtn = (ImageView) itemView.findViewById(R.id.video_media);
        gif = (GifImageView) itemView.findViewById(R.id.gif);
        gifBtn = itemView.findViewById(R.id.gif_btn);
        loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
        videoDuration = (TextView) itemView.findViewById(R.id.video_duration);
        preview = itemView.findViewById(R.id.preview);
    }
}
