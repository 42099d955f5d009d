package mobile9.adapter;

import java.util.List;

import mobile9.adapter.model.AppItem;

    /**
     * Hands the loaded apps to the adapter, sorted, and runs notifyDataSetChanged when loadApps
     * posts it to the main looper.
     */
    class AppAdapter$1 implements Runnable {

        @Override
        public void run() {

            adapter.items = apps;
            adapter.sortItems();
            adapter.notifyDataSetChanged();
        }

        final AppAdapter adapter;
        final List<AppItem> apps;

        AppAdapter$1(final AppAdapter adapter, final List<AppItem> apps) {

            this.adapter = adapter;
            this.apps = apps;
        }
    }
