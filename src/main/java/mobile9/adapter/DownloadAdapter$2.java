package mobile9.adapter;

    /**
     * Run by showItems on the main thread to redraw the list.
     */
    class DownloadAdapter$2 implements Runnable {

        @Override
        public void run() {

            adapter.notifyDataSetChanged();
        }

        final DownloadAdapter adapter;

        DownloadAdapter$2(DownloadAdapter adapter) {

            this.adapter = adapter;
        }
    }
