/*
 * A file page response: the file plus one or more ad files.
 */
package mobile9.backend.model;

public class GalleryFileResponse extends Response {
    public GalleryFile file;
    public File torvito;
    public File[] torvito_ads;
}
