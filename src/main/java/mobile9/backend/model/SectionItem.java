/*
 * A section item that only carries a sticky flag.
 */
package mobile9.backend.model;

public class SectionItem implements Item {
    public boolean sticky;
}
