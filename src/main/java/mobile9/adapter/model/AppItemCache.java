package mobile9.adapter.model;

/**
 * One installed app as AppAdapter stores it in the "installed_apps" preference: appIcon is the
 * path of the icon PNG it saved, or null when none could be saved.
 */
public class AppItemCache {

    public String packageName;
    public String className;
    public String appName;
    public String appIcon;

    public AppItemCache() {
    }
}
