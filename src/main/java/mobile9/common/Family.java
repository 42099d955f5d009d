package mobile9.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The file families the app can show and handle.
 */
public class Family {
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList("apps", "games",
            "wallpapers", "live_wallpapers", "themes", "watchface", "icons", "status", "messages",
            "quotes", "recipes", "stickers", "chat", "ebooks", "audiobooks", "manga", "ringtones",
            "notifications", "fonts", "videos"));

    public static boolean isSupported(String familyId) {
        return SUPPORTED.contains(familyId);
    }

    /**
     * Manga galleries are ordered by folders instead of categories.
     */
    public static boolean hasCategories(String familyId) {
        return isSupported(familyId) && !familyId.equals("manga");
    }
}
