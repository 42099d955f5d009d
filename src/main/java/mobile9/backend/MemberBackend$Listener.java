package mobile9.backend;

public interface MemberBackend$Listener {
    /**
     * The premium status has changed.
     */
    void onMemberStatusChanged(boolean loggedIn, boolean premium);

    /**
     * Another member, or none, is logged in.
     */
    void onMemberChanged();
}
