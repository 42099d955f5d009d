package mobile9.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.mobile9.cronus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {
    /**
     * Set only by init. The methods that start activities add FLAG_ACTIVITY_NEW_TASK because this
     * may be a non-Activity context.
     */
    private static Context appContext;

    public static void init(Context context) {
        Utils.appContext = context;
    }

    public static String getPackageName() {
        return appContext.getPackageName();
    }

    public static String getVersionName() {
        PackageManager pm = appContext.getPackageManager();
        // Returned when the package lookup throws.
        String version = "0.0.0";
        try {
            version = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }

        return version;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager conManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected, so an idle or
        // missing network gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static String getLanguageCode() {
        // Anything after a '-' or '_' is dropped, so only the language part is checked.
        String twoLetters = Locale.getDefault().getLanguage().split("[-_]+")[0];
        // Languages outside this list give an empty string. Some codes are remapped, so "in"
        // becomes "id", "ja" becomes "jp" and "zh" becomes "cn".
        switch (twoLetters) {
            case "en":
                twoLetters = "en";
                break;
            case "es":
                twoLetters = "es";
                break;
            case "fr":
                twoLetters = "fr";
                break;
            case "ko":
                twoLetters = "ko";
                break;
            case "ru":
                twoLetters = "ru";
                break;
            case "vi":
                twoLetters = "vi";
                break;
            case "th":
                twoLetters = "th";
                break;
            case "in": //Indon
            case "id":
                twoLetters = "id";
                break;
            case "jp": //Japanese
            case "ja":
                twoLetters = "jp";
                break;
            case "cn":
            case "zh":
                twoLetters = "cn";
                break;
            default:
                twoLetters = "";

        }
        return twoLetters;
    }

    public static Calendar calendarFromSeconds(int seconds) {
        Calendar cal = Calendar.getInstance();
        // The cast to long comes before multiplying, so large second counts do not overflow int
        // arithmetic.
        cal.setTimeInMillis((long) seconds * 1000L);
        return cal;
    }

    public static int calendarToSeconds(Calendar calendar) {
        double millis = calendar.getTimeInMillis();
        // Fractions of a second are truncated. Values beyond int range clamp to Integer.MAX_VALUE
        // under Java's double-to-int rule.
        return (int) (millis / 1000);
    }

    public static int nowSeconds() {
        return calendarToSeconds(Calendar.getInstance());
    }

    public static int millisToSeconds(long millis) {
        return (int) (millis / 1000.0);
    }

    public static boolean isTablet() {
        return appContext.getResources().getBoolean(R.bool.is_tablet);
    }

    public static String formatFileSize(int size) {
        String hrSize;

        if (size < 1000) hrSize = size + " B";
        else {
            // Picks the power of 1000, for example log(1500)/log(1000) ≈ 1.06, which truncates to
            // 1 and gives 'k' and "1.5 kB". An int tops out near 2.1e9, so exp stays between 1 and
            // 3.
            int exp = (int) (Math.log(size) / Math.log(1000));
            String pre = "" + ("kMGTPE").charAt(exp - 1);
            // %.1f follows the default locale, so the decimal separator can be a comma.
            hrSize = String.format("%.1f %sB", size / Math.pow(1000, exp), pre);
        }

        return hrSize;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates toward zero.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    private static String urlEncode(String value) {
        try {
            // Form-encodes, so spaces become '+' and '=' and '&' become %3D and %26.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String formatDuration(int duration) {
        // Hours are dropped, for example 3725 gives minutes 62 % 60 = 2 and seconds 5, so the
        // result is "02:05".
        long minutes = (duration / 60) % 60;
        long seconds = duration % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static int getVideoDurationSeconds(String path) {
        MediaMetadataRetriever meta = new MediaMetadataRetriever();
        meta.setDataSource(path);
        String durationStr = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            meta.release();
        } catch (IOException e) {
            // ignore
        }
        // The metadata duration is in milliseconds, so "125400" becomes 125. A missing value gives
        // 0.
        return durationStr != null ? (int) (Long.parseLong(durationStr) / 1000.0) : 0;
    }

    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = appContext.getPackageManager();
        try {
            // Only whether the lookup throws NameNotFoundException matters. The returned info is
            // not used.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     *
     * Returns the Android ID (sometimes referred to as a "Settings.Secure.ANDROID_ID")
     * @return null if it could not be retrieved.
     */
    public static String getAndroidId() {
        String android_id = null;
        try {
            android_id = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return android_id;
    }

    /**
     * Gets file extension given a file name (from an {@code String} object)
     * @param fileName
     *            The name of a file
     * @return The name of the file extension, or an empty {@code String} if
     *         there's no extension
     */
    public static String getFileExtension(String fileName) {
        String ext = "";
        if (fileName.contains(".")) {
            // The last dot-separated part is taken, so "a.tar.gz" gives "gz".
            String fileNameParts[] = fileName.split("\\.");
            ext = fileNameParts[fileNameParts.length - 1];
        }
        return ext;
    }

    public static boolean copyFile(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    public static int getLauncherIconSize() {
        // The launcher's large icon size, available from API 11, is used when it is bigger than
        // the default app icon dimension.
        int iconSize = (int) appContext.getResources().getDimension(android.R.dimen.app_icon_size);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int largeIconSize;
            largeIconSize = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
            if (largeIconSize > iconSize) {
                iconSize = largeIconSize;
            }
        }

        return iconSize;
    }

    public static void createShortcut(Context context, String packageName, Bitmap icon) {
        Intent shortcutIntent = null;
        ResolveInfo info = null;
        PackageManager pm = context.getPackageManager();

        // For this app the launch intent is used directly. For other apps an explicit intent
        // naming the resolved launcher activity is built.
        if (packageName.equals(appContext.getPackageName())) {
            shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            info = context.getPackageManager().resolveActivity(shortcutIntent, 0);
        } else {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            info = intent != null ? pm.resolveActivity(intent, 0) : null;
            if (info != null) {
                shortcutIntent = new Intent();
                ActivityInfo ai = info.activityInfo;
                ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);
                shortcutIntent.setComponent(component);
            }
        }

        // When no launcher intent can be found nothing is sent and no toast is shown.
        if (shortcutIntent != null) {
            Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.loadLabel(pm).toString());
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            // Asks the launcher not to add a second copy of the same shortcut.
            addIntent.putExtra("duplicate", false);

            context.sendBroadcast(addIntent);
            // The toast is shown as soon as the broadcast is sent, and the code does not wait for
            // the launcher to add the shortcut.
            Toast.makeText(context, R.string.icon_set_to_homescreen, Toast.LENGTH_SHORT).show();
        }
    }

    public static String toMarketUrl(String url) {
        if (url == null || url.isEmpty()) return null;

        if (url.startsWith("market://")) return url;

        String packageName = null;
        String referrer = "";
        if (url.startsWith("intent://")) {
            String[] arr1 = url.split("#");
            if (arr1.length > 1) {
                String[] arr2 = arr1[0].split("\\?");
                if (arr2.length > 1) referrer = arr2[1];

                String[] arr3 = arr1[1].split(";");

                for (String s : arr3) {
                    String[] arr4 = s.split("=");
                    if (arr4.length > 1) {
                        if (arr4[0].equals("package")) {
                            packageName = arr4[1];
                            break;
                        }
                    }
                }
            }
        } else if (url.startsWith("android-app://")) {
            String[] arr1 = url.split("//");
            if (arr1.length > 1) {
                String[] arr2 = arr1[1].split("\\?");
                if (arr2.length > 0) packageName = arr2[0].split("/")[0];
                if (arr2.length > 1) referrer = arr2[1];
            }

            if (packageName != null) {
                return "market://details?id=" + packageName + (referrer.isEmpty() ? "" : "&referrer=" + urlEncode(referrer));
            } else {
                return null;
            }
        } else if (url.contains("play.google.com/store/apps/details?")) {
            List<String> referrerParams = new ArrayList<>();

            String[] paramsArr1 = url.split("\\?");
            String[] paramsArr2 = paramsArr1[1].split("&"); // e.g. ID=xx&HL=en

            String pp = null;
            for (String param : paramsArr2) {
                String[] kv = param.split("=");
                if (kv.length > 1) {
                    if (kv[0].equals("id")) {
                        pp = kv[1];
                    } else {
                        // The whole "key=value" text is kept, so the referrer is the other
                        // parameters joined again with '&' in their original order.
                        referrerParams.add(param);
                    }
                }
            }

            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for (String remaining : referrerParams) {
                if (first) {
                    sb.append(remaining);
                    first = false;
                } else {
                    sb.append("&").append(remaining);
                }
            }
            referrer = sb.toString();
            packageName = pp;
        }

        if (packageName != null)
            return "market://details?id=" + packageName + (referrer.isEmpty() ? "" : "&referrer=" + urlEncode(referrer));
        else
            return null;
    }

    public static void openUri(String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        try {
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            uri = uri.replace("market://", "http://play.google.com/store/apps/");

            Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            gotoMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(gotoMarket);
        }
    }

    public static boolean launchApp(String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and the method then returns false.
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            appContext.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    public static void openHomepage() {
        // Opens a fixed site in whatever handles VIEW for http, in a new task because appContext
        // may not be an Activity.
        Uri uri = Uri.parse("http://www.homepage.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }
}
