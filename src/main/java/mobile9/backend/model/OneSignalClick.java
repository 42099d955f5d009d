/*
 * Data holder with a single success flag.
 */
package mobile9.backend.model;

public class OneSignalClick {
    public boolean success;
}
