/*
 * A filter that also carries the family it belongs to.
 */
package mobile9.backend.model;

public class Folder extends Filter {
    public String family;
}
