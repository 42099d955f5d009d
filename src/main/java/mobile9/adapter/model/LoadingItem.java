package mobile9.adapter.model;

/**
 * Loading row with no data, only a layout id.
 */
public class LoadingItem {

    public static final int LAYOUT_ID = 2130968624;

}
