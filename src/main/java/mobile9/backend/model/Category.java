package mobile9.backend.model;

/**
 * A filter of a family gallery (FilterFragment lists categories and folders as filters).
 */
public class Category extends Filter {
}
