package mobile9.adapter;

/**
 * Resets the settings references of a {@link mobile9.adapter.MenuAdapter}.
 */
public class MenuAdapter$2 implements Runnable {

    final MenuAdapter adapter;

    public MenuAdapter$2(MenuAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Wraps resetSettingsReferences so the reset can be scheduled as a Runnable.
     */
    @Override
    public void run() {
        adapter.resetSettingsReferences();
    }
}
