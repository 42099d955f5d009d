package mobile9.adapter;

    /**
     * Run by showFamilies on the main thread to redraw the list.
     */
    class DownloadAdapter$1 implements Runnable {

        @Override
        public void run() {

            adapter.notifyDataSetChanged();
        }

        final DownloadAdapter adapter;

        DownloadAdapter$1(DownloadAdapter adapter) {

            this.adapter = adapter;
        }
    }
