package mobile9.backend.model;

/**
 * One link per sort; the field names are the Sort names, GalleryBackend picks one by reflection.
 */
public class CategoryLinks {
    public String popular;
    public String newest;
    public String featured;
}
