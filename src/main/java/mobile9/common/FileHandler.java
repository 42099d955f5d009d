/*
 * Decides what happens when the user acts on a downloaded gallery file, keyed on its family id and
 * for themes also on its extension. handleItem either performs the action at once, when no
 * Callback is given, or shows a list dialog whose rows are string keys shown through label
 * resources named "file_handler_<key>". The matching listener class later maps the tapped index
 * back to its key and calls one of the package-private open, set or install methods here, reading
 * the shared context field. A "delete" row, offered only when a Callback exists, ends in
 * Callback.onItemSelected after a confirmation; getActionLabel is a separate static helper for
 * button captions.
 */
package mobile9.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mobile9.cronus.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobile9.activity.VideoActivity;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.fragment.FileFragment;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class FileHandler {

    /**
     * Receives the item whose deletion the user confirmed through DeleteConfirmListener; no code
     * here removes a file itself.
     */
    public interface Callback {
        void onItemSelected(DownloadItem item);
    }

    /**
     * The Activity given to the constructor; package-private so the listener classes can build
     * dialogs and start activities with it, and checked against FileFragment.Listener before
     * events are forwarded.
     */
    Context context;
    /**
     * Only the value 2 is tested: with it every menu dialog gets the file name as its title.
     */
    private int mode;

    public FileHandler(Activity activity, int mode) {
        context = activity;
        this.mode = mode;
    }

    /**
     * Picks the caption for a file's action button. For a completed download the family decides,
     * e.g. "themes" with ext "apk" gives the install string and with ext "mtz" the set string, and
     * unknown families fall back to set. An incomplete download shows download, unless it is manga
     * (read) or its app is already installed (open).
     */
    public static String getActionLabel(File file, boolean isCompleted) {
        String label;

        if (isCompleted) {
            switch (file.getFamilyId()) {
                case "themes":
                case "watchface":
                    // The null check keeps a theme or watch face with no extension on the set
                    // caption instead of failing.
                    if (file.ext != null && file.ext.equals("apk"))
                        label = ResourcesUtil.getString(R.string.file_handler_install);
                    else
                        label = ResourcesUtil.getString(R.string.set);
                    break;
                case "apps":
                case "games":
                case "live_wallpapers":
                    label = ResourcesUtil.getString(R.string.file_handler_install);
                    break;
                case "videos":
                case "audiobooks":
                    label = ResourcesUtil.getString(R.string.file_handler_play);
                    break;
                case "messages":
                case "quotes":
                case "stickers":
                case "chat":
                    label = ResourcesUtil.getString(R.string.send);
                    break;
                case "ebooks":
                case "recipes":
                case "manga":
                    label = ResourcesUtil.getString(R.string.read);
                    break;
                case "status":
                    label = ResourcesUtil.getString(R.string.file_handler_copy);
                    break;
                default:
                    label = ResourcesUtil.getString(R.string.set);
                    break;
            }

            // Applied after the switch, so an APK file gets the install caption whatever family it
            // belongs to.
            if (file.isApk())
                label = ResourcesUtil.getString(R.string.file_handler_install);
        } else {
            label = ResourcesUtil.getString(R.string.download);
            // Manga is tested first, so a manga file never gets the open caption even when
            // isAppInstalled is true.
            if (file.isManga())
                label = ResourcesUtil.getString(R.string.read);
            else if (file.isAppInstalled()) {
                label = ResourcesUtil.getString(R.string.file_handler_open);
            }
        }

        return label;
    }

    /**
     * Routes the item by family id to one show*Menu method. Each of those acts on the file at once
     * when callback is null and otherwise shows a list dialog with a delete row; the direct branch
     * and the dialog listeners call the same open and install methods below.
     */
    public final void handleItem(DownloadItem item, Callback callback) {
        switch (item.getFile().getFamilyId()) {
            case "ringtones":
            case "notifications":
                showRingtoneMenu(item, callback);
                break;

            case "themes":
                GalleryFile f = item.getFile();
                // Themes split again by extension: apk installs like an app, mtz and zip go to the
                // two theme export menus, and anything else uses the generic viewer menu.
                switch (f.ext) {
                    case "apk":
                        showApkMenu(item, callback);
                        break;
                    case "mtz":
                        showThemeMenu(item, callback);
                        break;
                    case "zip":
                        showThemerMenu(item, callback);
                        break;
                    default:
                        showDefaultMenu(item, callback);
                        break;
                }
                break;

            case "icons":
                showIconsMenu(item, callback);
                break;

            case "stickers":
            case "chat":
                showStickersMenu(item, callback);
                break;

            case "wallpapers":
                showWallpaperMenu(item, callback);
                break;

            case "videos":
                // Without a callback the video plays directly and no ad is requested; the menu's
                // watch row goes through VideoMenuListener, which may show an ad first.
                if (callback == null)
                    openVideo(item.getFile());
                else {
                    AlertDialog.Builder ab = new AlertDialog.Builder(context);
                    final GalleryFile file = item.getFile();
                    if (mode == 2)
                        ab.setTitle(file.name);

                    // The keys list is handed to the listener, which indexes it with the tapped
                    // position, so labels must be appended in the same order: "watch" and "delete"
                    // become file_handler_watch and file_handler_delete at positions 0 and 1.
                    List<String> items = new ArrayList<>();
                    items.add("watch");
                    items.add("delete");

                    List<String> itemsLabels = new ArrayList<>();
                    for (String i : items)
                        itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

                    ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new VideoMenuListener(this, items, file, item, callback));
                    ab.show();
                }
                break;

            case "apps":
            case "games":
            case "live_wallpapers":
                showApkMenu(item, callback);
                break;

            case "status":
                showStatusMenu(item, callback);
                break;

            case "fonts":
                showFontMenu(item, callback);
                break;

            case "watchface":
                showWatchfaceMenu(item, callback);
                break;

            case "messages":
            case "quotes":
                showMessagesMenu(item, callback);
                break;

            case "recipes":
            case "ebooks":
                showBookMenu(item, callback);
                break;

            case "audiobooks":
                showAudiobookMenu(item, callback);
                break;

            case "manga":
                showMangaMenu(item, callback);
                break;

            default:
                showDefaultMenu(item, callback);
                break;
        }
    }

    /**
     * Starts VideoActivity with the file serialized by Gson as the File type under the "file_info"
     * extra.
     */
    void openVideo(File file) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("file_info", App.getGson().toJson(file, File.class));
        context.startActivity(intent);
    }

    /**
     * Ringtone and notification files get a menu even without a callback, since the user must
     * choose where the sound goes. The delete row is appended last and only with a callback, so
     * positions 0 to 2 are the same either way.
     */
    private void showRingtoneMenu(DownloadItem item, Callback callback) {
        List<String> items = new ArrayList<>();
        items.add("ringtone");
        items.add("notification");
        items.add("alarm");
        if (callback != null)
            items.add("delete");

        List<String> itemsLabels = new ArrayList<>();
        for (String i : items)
            itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

        final GalleryFile file = item.getFile();
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        if (mode == 2)
            ab.setTitle(file.name);

        ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new RingtoneMenuListener(this, items, file, item, callback));
        ab.show();
    }

    /**
     * Without a callback the wallpaper is set at once; with one, a menu offers set, a full-screen
     * preview and delete.
     */
    private void showWallpaperMenu(DownloadItem item, Callback callback) {
        final GalleryFile file = item.getFile();
        if (callback == null) {
            setWallpaper(file);
        } else {
            List<String> items = new ArrayList<>();
            items.add("wallpaper");
            items.add("view");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new WallpaperMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Does nothing when the downloaded file is missing. From API level 11 the task runs on the
     * shared thread pool instead of the default serial executor, so decoding a large image does
     * not wait behind other queued AsyncTasks.
     */
    void setWallpaper(GalleryFile file) {
        java.io.File f = FileManager.getLocalFile(file);
        if (f.exists()) {
            WallpaperTask task = new WallpaperTask(this, f);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
        }
    }

    private void showApkMenu(DownloadItem item, Callback callback) {
        if (callback == null) {
            installApk(item.getFile());
        } else {
            List<String> items = new ArrayList<>();
            items.add("install");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new ApkMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Sends ACTION_VIEW with the package-archive MIME type for the local file so the system
     * installer takes it; whether the file exists is not checked here.
     */
    void installApk(GalleryFile file) {
        java.io.File f = FileManager.getLocalFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * A mtz theme is not applied here; the dialog only tells the user where the file lives and
     * offers to launch the theme manager package.
     */
    private void showThemeMenu(DownloadItem item, Callback callback) {
        final GalleryFile file = item.getFile();

        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        if (mode == 2)
            ab.setTitle(file.name);
        // The folder shown to the user is fixed text, not derived from the file's actual location.
        String miuiMessage = String.format(ResourcesUtil.getString(R.string.miui_theme), "\"Internal Storage/mobile9/themes\"");

        // Without a callback a message dialog appears whose positive button starts
        // ThemeMiuiListener, whether or not the theme manager is installed.
        if (callback == null) {
            ab.setMessage(miuiMessage);
            ab.setPositiveButton(R.string.file_handler_miui, new ThemeMiuiListener(this));
            ab.setNegativeButton(R.string.cancel, null);
        } else {
            List<String> items = new ArrayList<>();
            items.add("message");
            // The launch row is offered only when the theme manager package is present, so the
            // list has two or three rows; ThemeMenuListener matches by key, so the shifted delete
            // position needs no special handling.
            if (Utils.isPackageInstalled("com.android.thememanager"))
                items.add("miui");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items) {
                // The message row shows the instruction text itself as its label instead of a
                // file_handler_ resource, and no listener case matches its key.
                if (i.equals("message"))
                    itemsLabels.add(miuiMessage);
                else
                    itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));
            }

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new ThemeMenuListener(this, items, item, callback));
        }

        ab.show();
    }

    /**
     * Exports a zip theme by copying it into a folder that the external theme app reads, then
     * shows whether that worked, either as a plain dialog or as the first row of the menu.
     */
    private void showThemerMenu(DownloadItem item, Callback callback) {
        final GalleryFile file = item.getFile();

        // Export is tried only when the theme app is installed and the downloaded file exists;
        // otherwise exported stays false and the unable-to-export text is shown.
        boolean installed = Utils.isPackageInstalled("com.mycolorscreen.themer");
        boolean exported = false;
        if (installed) {
            java.io.File srcFile = FileManager.getLocalFile(file);
            if (srcFile.exists()) {
                // Uses external storage when FileManager reports it, otherwise the data directory,
                // and builds <base>/MyColorScreen/Themer/Exported/zip, creating missing parent
                // folders.
                java.io.File baseDir = FileManager.hasExternalStorage() ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
                java.io.File dstDir = new java.io.File(baseDir.getAbsolutePath() + java.io.File.separator + "MyColorScreen" + java.io.File.separator + "Themer" + java.io.File.separator + "Exported" + java.io.File.separator + "zip");
                if (!dstDir.exists())
                    dstDir.mkdirs();

                java.io.File dstFile = new java.io.File(dstDir, file.name + ".zip");
                // A copy already present under the same name counts as exported, so repeated taps
                // do not copy again.
                exported = dstFile.exists();
                if (!exported)
                    exported = Utils.copyFile(srcFile, dstFile);
            }
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        if (mode == 2)
            ab.setTitle(file.name);
        String exportMessage = ResourcesUtil.getString(exported ? R.string.themer_exported : R.string.unable_export_themer);

        // Without a callback: OK alone when the app is installed, otherwise a button opening its
        // store page plus cancel.
        if (callback == null) {
            ab.setMessage(exportMessage);
            if (installed) {
                ab.setPositiveButton(R.string.ok, null);
            } else {
                ab.setPositiveButton(R.string.file_handler_themer, new ThemerStoreListener(this));
                ab.setNegativeButton(R.string.cancel, null);
            }
        } else {
            List<String> items = new ArrayList<>();
            items.add("message");
            // The store row appears only when the app is missing, giving either [message, delete]
            // or [message, themer, delete].
            if (!installed)
                items.add("themer");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items) {
                if (i.equals("message"))
                    itemsLabels.add(exportMessage);
                else
                    itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));
            }

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new ThemerMenuListener(this, items, item, callback));
        }

        ab.show();
    }

    /**
     * Icon packs go straight to the hosting activity without a callback; with one, a menu offers
     * the same action and delete.
     */
    private void showIconsMenu(DownloadItem item, Callback callback) {
        if (callback == null)
            openInListener(item.getFile());
        else {
            List<String> items = new ArrayList<>();
            items.add("icons");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new IconsMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Forwards the file only when the context implements FileFragment.Listener; for any other
     * Activity the call does nothing.
     */
    void openInListener(File file) {
        if (context instanceof FileFragment.Listener)
            ((FileFragment.Listener) context).onIconSelected(file);
    }

    /**
     * Watch faces open in their companion app directly without a callback, else through a two-row
     * menu.
     */
    private void showWatchfaceMenu(DownloadItem item, Callback callback) {
        if (callback == null)
            openWatchfaceApp(item.getFile());
        else {
            List<String> items = new ArrayList<>();
            items.add("watchface");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new WatchfaceMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Picks a companion app package and display name from the extension, then opens the file with
     * ACTION_VIEW limited to that package. An "apk" watch face returns early: below API level 14
     * it only shows a not-supported message, otherwise it goes through installApk. For any other
     * extension appPackage stays null, and setPackage(null) leaves the intent unrestricted.
     */
    void openWatchfaceApp(GalleryFile file) {
        String appName = null, appPackage = null;
        switch (file.ext) {
            case "pbw":
                appPackage = "com.getpebble.android";
                appName = "Pebble";
                break;
            case "watch":
                appPackage = "slide.watchFrenzy";
                appName = "WatchMaker";
                break;
            case "face":
                appPackage = "com.jeremysteckling.facerrel";
                appName = "Facer";
                break;
            case "apk":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    new AlertDialog.Builder(context).setMessage(R.string.android_wear_not_supported).setPositiveButton(R.string.ok, null).show();
                } else
                    installApk(file);
                return;
        }

        java.io.File f = FileManager.getLocalFile(file);
        Uri path = Uri.fromFile(f);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the ContentResolver for the file Uri, not from MimeTypeMap as
        // in openWithReader and openWithViewer.
        String type = context.getContentResolver().getType(path);
        intent.setDataAndType(path, type);
        intent.setPackage(appPackage);

        // When the companion app is absent the launch throws ActivityNotFoundException, which
        // becomes a dialog naming the app and offering its store page through AppStoreListener.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(context)
                    .setMessage(String.format(ResourcesUtil.getString(R.string.app_not_install), appName))
                    .setPositiveButton(R.string.install_app, new AppStoreListener(this, appPackage))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Fonts follow the zip theme pattern: when the font app is installed and the file exists, it
     * is copied to <base>/ifont/custom, and a dialog or menu reports the result.
     */
    private void showFontMenu(DownloadItem item, Callback callback) {
        final GalleryFile file = item.getFile();

        boolean installed = Utils.isPackageInstalled("com.kapp.ifont");
        boolean exported = false;
        if (installed) {
            java.io.File srcFile = FileManager.getLocalFile(file);
            if (srcFile.exists()) {
                java.io.File baseDir = FileManager.hasExternalStorage() ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
                java.io.File dstDir = new java.io.File(baseDir.getAbsolutePath() + java.io.File.separator + "ifont" + java.io.File.separator + "custom");
                if (!dstDir.exists())
                    dstDir.mkdirs();

                // The copy is named after file.name but keeps the extension of the local file's
                // name, so the font app still sees the original format.
                java.io.File dstFile = new java.io.File(dstDir, file.name + "." + Utils.getFileExtension(srcFile.getName()));
                exported = dstFile.exists();
                if (!exported)
                    exported = Utils.copyFile(srcFile, dstFile);
            }
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        if (mode == 2)
            ab.setTitle(file.name);
        // The success text is filled with a fixed menu path telling the user where the font
        // appears in the font app.
        String exportMessage = exported ? String.format(ResourcesUtil.getString(R.string.ifont_exported), "My > My Font") : ResourcesUtil.getString(R.string.unable_export_ifont);

        if (callback == null) {
            ab.setMessage(exportMessage);
            // Both branches offer cancel; the positive button opens the font app when installed
            // and its store page otherwise.
            if (installed) {
                ab.setPositiveButton(R.string.file_handler_open_ifont, new IfontOpenListener(this));
                ab.setNegativeButton(R.string.cancel, null);
            } else {
                ab.setPositiveButton(R.string.file_handler_install_ifont, new IfontInstallListener(this));
                ab.setNegativeButton(R.string.cancel, null);
            }
        } else {
            List<String> items = new ArrayList<>();
            items.add("message");
            // Exactly one of open_ifont or install_ifont is added, so this menu always has three
            // rows.
            items.add(installed ? "open_ifont" : "install_ifont");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items) {
                if (i.equals("message"))
                    itemsLabels.add(exportMessage);
                else
                    itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));
            }

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new IfontMenuListener(this, items, item, callback));
        }

        ab.show();
    }

    /**
     * Stickers and chat files are shared at once without a callback, else through a share/delete
     * menu.
     */
    private void showStickersMenu(DownloadItem item, Callback callback) {
        if (callback == null)
            openStickers(item.getFile());
        else {
            List<String> items = new ArrayList<>();
            items.add("stickers");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new StickersMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Passes the file to the activity's onFileShared when the context implements
     * FileFragment.Listener; otherwise nothing happens.
     */
    void openStickers(GalleryFile file) {
        if (context instanceof FileFragment.Listener)
            ((FileFragment.Listener) context).onFileShared(file);
    }

    /**
     * Messages and quotes open at once without a callback, else through a two-row menu.
     */
    private void showMessagesMenu(DownloadItem item, Callback callback) {
        if (callback == null)
            openMedia(item.getFile());
        else {
            List<String> items = new ArrayList<>();
            items.add("messages");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new MessagesMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Sends the absolute local path with a kind of 2 for playable files and 1 otherwise; the
     * thumbnail is passed only for playable files and null for the rest.
     */
    void openMedia(GalleryFile file) {
        if (context instanceof FileFragment.Listener)
            ((FileFragment.Listener) context).onExternalLinkOpened(FileManager.getLocalFile(file).getAbsolutePath(), file.isPlayable() ? 2 : 1, file.isPlayable() ? file.thumb : null, file.getFileId(), file.getFamilyId());
    }

    /**
     * Ebooks and recipes go straight to openWithReader without a callback.
     */
    private void showBookMenu(DownloadItem item, Callback callback) {
        if (callback == null)
            openWithReader(item.getFile());
        else {
            List<String> items = new ArrayList<>();
            items.add("book");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new BookMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Lets any installed app view the file, with the MIME type looked up from file.ext. When no
     * app accepts it, a dialog names the upper-cased extension, e.g. "epub" shown as "EPUB", and
     * offers a store search through ReaderSearchListener.
     */
    void openWithReader(GalleryFile file) {
        java.io.File f = FileManager.getLocalFile(file);
        Uri path = Uri.fromFile(f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.ext);
        intent.setDataAndType(path, type);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String noReaderMessage = String.format(ResourcesUtil.getString(R.string.please_install_reader), file.ext.toUpperCase());
            new AlertDialog.Builder(context)
                    .setMessage(noReaderMessage)
                    .setPositiveButton(R.string.find_reader_app, new ReaderSearchListener(this, file))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Audiobooks are handed to the activity at once without a callback, else offered with delete.
     */
    private void showAudiobookMenu(DownloadItem item, Callback callback) {
        if (callback == null) {
            openAudiobook(item.getFile());
        } else {
            List<String> items = new ArrayList<>();
            items.add("audiobooks");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new AudiobookMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Hands the audiobook to the activity's onFileDownloaded when the context implements
     * FileFragment.Listener.
     */
    void openAudiobook(GalleryFile file) {
        if (context instanceof FileFragment.Listener)
            ((FileFragment.Listener) context).onFileDownloaded(file);
    }

    /**
     * MangaMenuListener gets no file argument; it reads the file from the item when a row is
     * tapped.
     */
    private void showMangaMenu(DownloadItem item, Callback callback) {
        if (callback == null) {
            openManga(item.getFile());
        } else {
            List<String> items = new ArrayList<>();
            items.add("manga");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new MangaMenuListener(this, items, item, callback));
            ab.show();
        }
    }

    /**
     * Asks the activity to open the manga with 0 as the second argument; does nothing if the
     * context is not a FileFragment.Listener.
     */
    void openManga(GalleryFile file) {
        if (context instanceof FileFragment.Listener)
            ((FileFragment.Listener) context).onPlayableFileRequested(file, 0);
    }

    /**
     * Status texts are copied at once without a callback, else offered with delete.
     */
    private void showStatusMenu(DownloadItem item, Callback callback) {
        if (callback == null) {
            copyStatusText(item.getFile());
        } else {
            List<String> items = new ArrayList<>();
            items.add("copy");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new StatusMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Reads the local text file line by line into one string for the clipboard. readLine drops
     * line terminators and none are added back, so a file holding "Hi" and "there" on two lines
     * becomes "Hithere".
     */
    void copyStatusText(GalleryFile file) {
        String message = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(FileManager.getLocalFile(file)));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line);

            message = sb.toString();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        // A missing or unreadable file leaves message null, which skips both the clipboard write
        // and the toast; an empty file yields "" and is still copied.
        if (message != null) {
            // ClipData with the android.content ClipboardManager exists from API level 11; older
            // versions fall back to the android.text ClipboardManager.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("status", message));
            else
                ((android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(message);

            Toast.makeText(context, R.string.status_copied_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fallback menu for families without their own handling and for themes with an unknown
     * extension.
     */
    private void showDefaultMenu(DownloadItem item, Callback callback) {
        if (callback == null)
            openWithViewer(item.getFile());
        else {
            List<String> items = new ArrayList<>();
            items.add("open");
            items.add("delete");

            List<String> itemsLabels = new ArrayList<>();
            for (String i : items)
                itemsLabels.add(ResourcesUtil.getStringByName("file_handler_" + i));

            final GalleryFile file = item.getFile();
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            if (mode == 2)
                ab.setTitle(file.name);

            ab.setItems(itemsLabels.toArray(new String[itemsLabels.size()]), new DefaultMenuListener(this, items, file, item, callback));
            ab.show();
        }
    }

    /**
     * Same lookup as openWithReader, but when no app accepts the file only a short toast is shown.
     */
    void openWithViewer(GalleryFile file) {
        java.io.File f = FileManager.getLocalFile(file);
        Uri path = Uri.fromFile(f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.ext);
        intent.setDataAndType(path, type);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.cannot_open_this_file, Toast.LENGTH_SHORT).show();
        }
    }
}
