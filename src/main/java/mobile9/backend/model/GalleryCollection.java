/*
 * A section item holding a collection together with its file cards.
 */
package mobile9.backend.model;

public class GalleryCollection extends Collection implements Item {
    public File[] files;
}
