package mobile9.backend.model;

/**
 * What the app opens on launch; type is file, category, folder, topic or collection.
 */
public class LandingContent {
    public String type;
    public int id;
    public String app_id;
    public String asf_id;
    public String gif_id;
    public String lbf_id;
    public String manga_id;
    public String family;
    public String name;
    public String link;
    public CategoryLinks links;
    public String section;
    public String topic;
}
