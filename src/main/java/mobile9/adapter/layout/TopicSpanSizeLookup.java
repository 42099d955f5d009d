/*
 * Maps TopicAdapter rows to grid spans. File cards use their section span size, buttons take
 * SPAN_2_PER_ROW, and any other row takes 6.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.TopicAdapter;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class TopicSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private TopicAdapter topicAdapter;

    public TopicSpanSizeLookup(TopicAdapter adapter) {
        this.topicAdapter = adapter;
    }

    @Override
    public final int getSpanSize(int position) {
        // instanceof is false for null, so a null entry falls through to 6.
        Object obj = topicAdapter.items.get(position);
        return obj instanceof FileCardItem ? ((FileCardItem) obj).getSectionSpanSize() : obj instanceof ButtonItem ? FileCardItem.SPAN_2_PER_ROW : 6;
    }
}
