package mobile9.backend.model;

/**
 * A page of files; the gallery responses extend it.
 */
public class MemberFavoritesResponse extends Response {
    public File[] files;
    public boolean has_more;
    public File[] torvito_ads;
}
