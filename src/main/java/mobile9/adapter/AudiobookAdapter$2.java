package mobile9.adapter;

    /**
     * Wraps notifyDataSetChanged as a Runnable for posting to a Handler.
     */
    public class AudiobookAdapter$2 implements Runnable {

        @Override
        public void run() {

            adapter.notifyDataSetChanged();
        }

        final AudiobookAdapter adapter;

        public AudiobookAdapter$2(final AudiobookAdapter adapter) {

            this.adapter = adapter;
        }
    }
