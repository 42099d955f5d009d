package mobile9.backend.model;

import java.util.List;
import java.util.Map;

public class LinksResponse extends Response {
    /**
     * Family id to the id of the section that holds it.
     */
    public Map<String, String> family;
    public List<String> sections;
    public Map<String, String> links;
    public Map<String, String> urls;
    public String channel;
    public String store;
    public String source;
    public LandingContent landing;
}
