package mobile9.common;

/**
 * Told when the family filter was changed.
 */
public interface Premium$FamilyFilterListener {
    public void onFamilyFilterChecked(boolean allowed);
}
