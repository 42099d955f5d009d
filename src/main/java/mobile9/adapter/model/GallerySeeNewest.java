package mobile9.adapter.model;

/**
 * This row carries only a layout id. There is no data to bind.
 */
public class GallerySeeNewest {

    public static final int LAYOUT_ID = 2130968625;
}
