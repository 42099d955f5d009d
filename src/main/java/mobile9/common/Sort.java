/*
 * Maps the three sort constants to their lowercase names; getName returns an empty string for any
 * other value, such as 0 or 4.
 */
package mobile9.common;

/**
 * Gallery sort types. The names are the CategoryLinks fields.
 */
public class Sort {
    public static final int POPULAR = 1;
    public static final int NEWEST = 2;
    public static final int FEATURED = 3;

    public static String getName(int sortType) {
        switch (sortType) {
            case POPULAR:
                return "popular";
            case NEWEST:
                return "newest";
            case FEATURED:
                return "featured";
            default:
                return "";
        }
    }
}
