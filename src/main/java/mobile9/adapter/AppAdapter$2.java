package mobile9.adapter;

import java.util.Comparator;

import mobile9.adapter.model.AppItem;

    /**
     * Orders AppItems by app name ignoring case, e.g. "alarm" before "Browser".
     */
    class AppAdapter$2 implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            AppItem item1 = (AppItem)o1;
            AppItem item2 = (AppItem)o2;

            return item1.getAppName().compareToIgnoreCase(item2.getAppName());
        }

        final AppAdapter adapter;

        AppAdapter$2(final AppAdapter adapter) {

            this.adapter = adapter;
        }
    }
