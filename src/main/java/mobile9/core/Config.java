package mobile9.core;

import mobile9.util.Utils;

public class Config {

    /**
     * The language code sent to the server and kept in the cached rows.
     */
    public static String getLanguage() {
        return Utils.getLanguageCode();
    }

    /**
     * Base URL (e.g. http://127.0.0.1:8909) that Http sends the app's own ".example" hosts to, from
     * the system property mobile9.server; null when unset.
     */
    public static String getServer() {
        String server = System.getProperty("mobile9.server");
        return server != null && !server.isEmpty() ? server : null;
    }
}
