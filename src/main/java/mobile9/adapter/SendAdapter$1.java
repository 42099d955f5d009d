package mobile9.adapter;

import java.util.Comparator;

import mobile9.adapter.model.SendItem;

/**
 * Orders send targets by label, ignoring case. A null label on the first item throws.
 */
public class SendAdapter$1 implements Comparator {
    final SendAdapter adapter;

    public SendAdapter$1(SendAdapter sendAdapter) {
        this.adapter = sendAdapter;
    }

    @Override
    public int compare(Object a, Object b) {
        SendItem _a = (SendItem) a;
        return _a.getLabel().compareToIgnoreCase(((SendItem) b).getLabel());
    }
}
