package mobile9.backend;

import java.util.Comparator;
import java.util.Map;

public class DownloadBackend$1 implements Comparator {

    final DownloadBackend backend;

    public DownloadBackend$1(DownloadBackend backend) {
        this.backend = backend;
    }

    /**
     * Sorts entries by Integer value, largest first. For values 3 and 5 the result is 5 - 3 = 2,
     * so 3 sorts after 5.
     */
    @Override
    public int compare(Object first, Object second) {
        Map.Entry entry = (Map.Entry) first;
        int diff = ((Integer) ((Map.Entry) second).getValue()).intValue() - ((Integer) entry.getValue()).intValue();
        // never report equality, so entries with equal values are all kept
        if (diff == 0) {
            diff = 1;
        }

        return diff;
    }
}
