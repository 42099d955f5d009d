package mobile9.adapter.model;

/**
 * Only a layout id, since the header has no data to bind.
 */
public class FileChapterHeader {
    public static final int LAYOUT_ID = 2130968613;
}
