package mobile9.common;

/**
 * Result of a premium check: status is the check's own answer (the file or change is allowed, or
 * the premium status is known), purchased tells that the member is premium after it.
 */
public interface Premium$Callback {
    public void onResult(boolean status, boolean purchased);
}
