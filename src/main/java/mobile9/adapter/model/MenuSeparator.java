package mobile9.adapter.model;

/**
 * Separator row with no data, only a layout id.
 */
public class MenuSeparator {

    public static final int LAYOUT_ID = 2130968631;
}
