/*
 * startPremiumCheck grants premium only when success and premium_pass are true and cancel is
 * false.
 */
package mobile9.backend.model;

public class PremiumResponse extends Response {
    public boolean success;
    public boolean premium_pass;
    public boolean cancel;
}
