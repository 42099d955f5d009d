/*
 * Update check reply: version and update, upgrade and migrate values, force flags, and package
 * names to uninstall.
 */
package mobile9.backend.model;

public class UpdateResponse extends Response {
    public String app;
    public String version;
    public String update;
    public String upgrade;
    public String migrate;
    public boolean force_migrate;
    public boolean force_upgrade;
    public boolean in_store;
    public String[] uninstall;
}
