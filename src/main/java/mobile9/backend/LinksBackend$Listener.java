package mobile9.backend;

/**
 * Told when a newly fetched links document has replaced the one in use.
 */
public interface LinksBackend$Listener {
    void refreshHomeSection();
}
