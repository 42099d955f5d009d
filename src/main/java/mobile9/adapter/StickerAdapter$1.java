package mobile9.adapter;

/**
 * Wraps a full refresh so it can be posted to the UI thread.
 */
public class StickerAdapter$1 implements Runnable {
    final StickerAdapter adapter;

    public StickerAdapter$1(StickerAdapter stickerAdapter) {
        this.adapter = stickerAdapter;
    }

    @Override
    public void run() {
        this.adapter.notifyDataSetChanged();
    }
}
