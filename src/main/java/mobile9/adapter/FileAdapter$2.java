package mobile9.adapter;

import com.felipecsl.gifimageview.library.GifImageView;

import mobile9.common.Gif$Callback;

/**
 * Receives the GIF bytes for the preview cell.
 */
public class FileAdapter$2 implements Gif$Callback {
    final FileAdapter adapter;

    public FileAdapter$2(FileAdapter fileAdapter) {
        this.adapter = fileAdapter;
    }

    @Override
    public final void onBytesLoaded(byte[] bytes) {
        // 8 is View.GONE and 0 is View.VISIBLE. The loading bar hides either way; null bytes show
        // the gif button instead.
        this.adapter.loadingBar.setVisibility(8);
        if (bytes == null) {
            this.adapter.gifButton.setVisibility(0);
            return;
        }
        this.adapter.gifView.setBytes(bytes);
        this.adapter.gifView.setVisibility(0);
        // Start the GIF animation on its own thread
        GifImageView gifImageView = this.adapter.gifView;
        gifImageView.startAnimation();
    }
}
