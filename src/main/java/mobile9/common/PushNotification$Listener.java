package mobile9.common;

/**
 * Told the push setting after a change, so the switch can show it again.
 */
public interface PushNotification$Listener {
    public void onUpdateSwitchChanged(boolean enabled);
}
