/*
 * Topic that also carries its file cards.
 */
package mobile9.backend.model;

public class GalleryTopic extends Topic {
    public File[] files;
}
