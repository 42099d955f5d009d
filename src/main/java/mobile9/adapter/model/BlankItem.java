package mobile9.adapter.model;

/**
 * A row with no content; GallerySpanSizeLookup gives it SPAN_2_PER_ROW.
 */
public class BlankItem {
    public static final int LAYOUT_ID = 2130968607;
}
