package mobile9.adapter;

/**
 * Wraps a full refresh so it can be posted to the UI thread.
 */
public class SendAdapter$2 implements Runnable {
    final SendAdapter adapter;

    public SendAdapter$2(SendAdapter sendAdapter) {
        this.adapter = sendAdapter;
    }

    @Override
    public void run() {
        this.adapter.notifyDataSetChanged();
    }
}
