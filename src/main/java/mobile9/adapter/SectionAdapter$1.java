package mobile9.adapter;

/**
 * Wraps a full refresh, run on the UI thread, where RecyclerView expects adapter
 * notifications.
 */
public class SectionAdapter$1 implements Runnable {
    final SectionAdapter adapter;

    public SectionAdapter$1(SectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        this.adapter.notifyDataSetChanged();
    }
}
