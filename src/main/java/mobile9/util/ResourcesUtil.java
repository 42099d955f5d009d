package mobile9.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Static holder; init must run before any other method, or calls throw NullPointerException.
 */
public class ResourcesUtil {
    private static Resources resources;
    private static Context appContext;

    public static void init(Context context) {
        ResourcesUtil.appContext = context;
        resources = context.getResources();
    }

    public static String getStringByName(String name) {
        int id = resources.getIdentifier(name, "string", appContext.getPackageName());
        // An unknown name comes back unchanged instead of failing.
        return id != 0 ? resources.getString(id) : name;
    }

    public static String getString(int id) {
        return appContext.getString(id);
    }

    public static int getDrawableId(String name) {
        // Returns 0 when no drawable has that name.
        return resources.getIdentifier(name, "drawable", appContext.getPackageName());
    }

    /**
     * Return a drawable object associated with a particular resource ID.<br/>
     *     Starting in Android Marshmallow the theme is used.
     */
    public static Drawable getDrawable(int id) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getDrawable(id, appContext.getTheme());
        }

        return resources.getDrawable(id);
    }

    /**
     * Return a color associated with a particular resource ID.<br/>
     *     Starting in Android Marshmallow the theme is used.
     */
    public static int getColor(int id) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return resources.getColor(id, appContext.getTheme());
        }
        else
        {
            return resources.getColor(id);
        }
    }

    public static int getDimensionPixelSize(int id) {
        return resources.getDimensionPixelSize(id);
    }
}
