package mobile9.adapter;

import java.util.Comparator;

    /**
     * Orders Strings ignoring case; it casts its arguments, so other element types throw
     * ClassCastException.
     */
    public class AudiobookAdapter$1 implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            String p1 = (String)o1;
            String p2 = (String)o2;

            return p1.compareToIgnoreCase(p2);
        }

        final AudiobookAdapter adapter;

        public AudiobookAdapter$1(final AudiobookAdapter adapter) {

            this.adapter = adapter;
        }
    }
