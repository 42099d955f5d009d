package mobile9.adapter;

/**
 * Keeps the adapter so that run() can make its call on it later.
 */
public class TopicAdapter$1 implements Runnable {
    final TopicAdapter adapter;

    public TopicAdapter$1(TopicAdapter topicAdapter) {
        this.adapter = topicAdapter;
    }

    @Override
    public void run() {
        this.adapter.notifyDataSetChanged();
    }
}
