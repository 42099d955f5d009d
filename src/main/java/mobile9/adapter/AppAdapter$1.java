package mobile9.adapter;

    /**
     * Runs notifyDataSetChanged when loadApps posts it to the main looper.
     */
    class AppAdapter$1 implements Runnable {

        @Override
        public void run() {

            adapter.notifyDataSetChanged();
        }

        final AppAdapter adapter;

        AppAdapter$1(final AppAdapter adapter) {

            this.adapter = adapter;
        }
    }
