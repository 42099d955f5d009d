/*
 * Checks a remote notice for newer versions or migrations of the running app, caches the JSON
 * answer in default shared preferences for an hour, and acts on it. A CheckTask calls
 * refreshNotice off the main thread to fill that cache, and handleUpdate then reads it. Depending
 * on the flags in the cache, handleUpdate shows a store dialog, puts an UpdateFragment in the
 * container, hands over to another installed app, offers to uninstall old packages, or starts a
 * DownloadTask. Downloads are written as a temp file in a .update folder and renamed to the final
 * apk once their size checks out. All state is static: one registered Listener gets progress,
 * results and state changes, and the dialogs and pending check are kept so that pause and stop can
 * cancel or close them.
 */
package mobile9.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonSyntaxException;
import com.mobile9.cronus.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.backend.DownloadBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.UpdateResponse;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Http$Request;
import mobile9.core.Result;
import mobile9.fragment.UpdateFragment;
import mobile9.util.Utils;

public class Update {

    /**
     * Single process-wide receiver of download progress, download results and state changes.
     * setListener replaces it, and every use checks it for null first.
     */
    static Update.Listener listener;
    /**
     * Kept while shown so that repeated handleUpdate calls reuse the open dialog instead of
     * stacking new ones. Each is set back to null when it is dismissed or closed by stop.
     */
    static AlertDialog updateDialog = null, uninstallDialog = null;
    /**
     * Set true by startDownload on the calling thread and cleared at the end of
     * DownloadTask.download on the background thread.
     */
    static boolean downloading = false;
    /**
     * Holds the most recent check so that pause can cancel it; checkForUpdate overwrites it
     * without cancelling the previous one.
     */
    static Update.CheckTask checkTask;

    /**
     * Blocks on a network request when there is no fresh cache, so it is run from
     * CheckTask.doInBackground. A null context does nothing.
     */
    public static void refreshNotice(Context context) {
        if (context == null) {
            return;
        }

        UpdateResponse response;
        // When a cached answer under an hour old exists, no request is made. The branch only
        // deletes the apk named after the installed package and version, which is the file an
        // earlier download of this same version would have left.
        if ((response = getCachedResponse(context)) != null) {
            response = new UpdateResponse();
            response.app = Utils.getPackageName();
            response.version = Utils.getVersionName();
            File apkFile = getApkFile(response);
            if (apkFile.exists()) {
                apkFile.delete();
            }
        } else {
            Http$Request request = Http.request();
            Map<String, String> params = new HashMap<>();
            params.put("app", Utils.getPackageName());
            params.put("ver", Utils.getVersionName());
            // The query carries the package name and installed version name. execute runs
            // synchronously and yields a Result whose data is the body text on success.
            Result result = request.url(LinksBackend.buildUrl("https://www.appstore.example/berry/?act=notice", params)).execute();
            if (result.isSuccess()) {
                String json = (String) result.data;

                try {
                    // Malformed JSON is treated like no answer, so nothing is cached.
                    response = App.getGson().fromJson(json, UpdateResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }

                if (response != null && response.app != null) {
                    // Only an answer addressed to this package is stored. It goes in with the
                    // current time in seconds, which getCachedResponse uses for its one-hour
                    // expiry.
                    if (response.app.equals(Utils.getPackageName())) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString("update_response", json)
                                .putInt("update_timestamp", Utils.nowSeconds())
                                .apply();
                    }
                }
            }
        }
    }

    /**
     * Acts on the cached answer only; with no fresh cache it does nothing and returns false. A
     * true result means an update screen or a blocking dialog now owns the UI, so the caller
     * should stop its normal flow. The listener parameter shadows the static field, which is why
     * the static one is written as Update.listener below.
     */
    public static boolean handleUpdate(final Context context, FragmentManager fm, final HandleListener listener) {
        final UpdateResponse response;
        if ((response = getCachedResponse(context)) != null) {

            String migratePackage = null;
            if (response.migrate != null && !response.migrate.isEmpty()) {
                // The migration target package is taken from the last path segment of the migrate
                // URL. For example, ".../files/com.example.app.apk" gives "com.example.app". A
                // last segment not ending in .apk leaves migratePackage null.
                String[] parts = response.migrate.split("/");
                if (parts.length > 0) {
                    String apkName = parts[parts.length - 1];
                    if (apkName.endsWith(".apk")) migratePackage = apkName.replace(".apk", "");
                }
            }

            if (response.force_migrate && response.migrate != null) {
                // The update screen is shown when there is no target package, when this app is
                // itself the target, or when the target cannot be launched. If launchApp succeeds,
                // nothing is shown, but true is still returned.
                if (migratePackage == null || Utils.getPackageName().equals(migratePackage) || !Utils.launchApp(migratePackage)) {
                    listener.onUpdateRequired();
                    Bundle args = new Bundle();
                    args.putString("update_info", App.getGson().toJson(response, UpdateResponse.class));
                    try {
                        // commitAllowingStateLoss lets the swap happen even after the activity
                        // saved its state. A remaining IllegalStateException is logged, and the
                        // whole app is restarted instead of being left half-switched.
                        fm.beginTransaction().replace(R.id.container, UpdateFragment.newInstance(args), "update").commitAllowingStateLoss();
                    } catch(IllegalStateException e) {
                        Analytics.logEvent("illegal_state_exception", "Update.handle", e.getMessage());
                        App.restart();
                    }
                }
                return true;
            } else if (isNewerVersion(Utils.getVersionName(), response.version)) {
                // A forced upgrade always ends in a blocking state. Either the store dialog is
                // shown, or the update URL is rewritten to the direct upgrade link and the
                // UpdateFragment takes over.
                if (response.force_upgrade) {
                    if (response.update.startsWith("market://")) {
                        if (response.in_store && isMarketInstalled(context)) {
                            if (updateDialog == null) {
                                // This dialog has no cancel button, and the dialog itself is not
                                // marked non-cancelable. Dismissing it by back or an outside touch
                                // clears the field and calls the handler's onDismiss.
                                updateDialog = new AlertDialog.Builder(context).setMessage(R.string.new_version_available)
                                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                updateDialog.dismiss();
                                                updateDialog = null;
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.setData(Uri.parse(response.update));
                                                context.startActivity(intent);
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                updateDialog = null;
                                                if (listener != null) {
                                                    listener.onDismiss();
                                                }
                                            }
                                        })
                                        .create();
                                updateDialog.show();
                            }
                            return true;
                        } else if (response.in_store) {
                            // Listed in the store but no store app present: the direct upgrade URL
                            // is used instead, and it is what the fragment receives through
                            // update_info.
                            response.update = response.upgrade;
                        }
                    } else if (response.update.startsWith("suspended://")) {
                        response.update = response.upgrade;
                    }

                    listener.onUpdateRequired();
                    Bundle args = new Bundle();
                    args.putString("update_info", App.getGson().toJson(response, UpdateResponse.class));
                    try {
                        fm.beginTransaction().replace(R.id.container, UpdateFragment.newInstance(args), "update").commitAllowingStateLoss();
                    } catch(IllegalStateException e) {
                        Analytics.logEvent("illegal_state_exception", "Update.handle", e.getMessage());
                        App.restart();
                    }
                    return true;
                } else if (isDownloaded(context, response)) {
                    if (Update.listener != null) {
                        Update.listener.onDownloadFinished(true, false);
                    }
                } else {
                    if (response.update.startsWith("market://")) {
                        // For an optional update, the store dialog can be cancelled and the method
                        // returns false, so the caller carries on as normal.
                        if (response.in_store && isMarketInstalled(context)) {
                            if (updateDialog == null) {
                                updateDialog = new AlertDialog.Builder(context).setMessage(R.string.new_version_available)
                                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.setData(Uri.parse(response.update));
                                                context.startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                updateDialog = null;
                                            }
                                        })
                                        .create();
                                updateDialog.show();
                            }
                            return false;
                        } else if (response.in_store) {
                            response.update = response.upgrade;
                        }
                    }

                    if (response.update.startsWith("suspended://")) {
                        response.update = response.upgrade;
                    }

                    // Downloads in the background. Progress and the result reach the static
                    // Listener, not the HandleListener given here.
                    startDownload(response);
                }
            } else if (migratePackage != null && migratePackage.equals(Utils.getPackageName())) {
                // this app is the migration target: offer to remove the old packages
                if (response.uninstall != null && response.uninstall.length > 0) {
                    final List<String> removals = new ArrayList<>();
                    for (String uninstall : response.uninstall) {
                        // Only packages still installed are offered, so an uninstall list whose
                        // packages are all gone shows no dialog.
                        if (Utils.isPackageInstalled(uninstall)) {
                            removals.add(uninstall);
                        }
                    }
                    if (!removals.isEmpty() && uninstallDialog == null) {
                        // Not cancelable, so the user can only leave it through the Uninstall
                        // button.
                        uninstallDialog = new AlertDialog.Builder(context).setCancelable(false).
                                setMessage(R.string.have_migrated_m9_uninstall)
                                .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        uninstallDialog.dismiss();
                                        uninstallDialog = null;
                                        // One ACTION_DELETE activity is started for each package,
                                        // so each removal asks the user on its own.
                                        for (String pkg : removals) {
                                            Intent uninstall = new Intent(Intent.ACTION_DELETE);
                                            uninstall.setData(Uri.parse("package:" + pkg));
                                            context.startActivity(uninstall);
                                        }
                                    }
                                })
                                .create();
                        uninstallDialog.show();
                    }
                }
            } else if (needsMigrate(response)) {
                // if the market app is installed, hand over to it
                if (Utils.isPackageInstalled("com.mobile9.market.ggs")) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(new ComponentName("com.mobile9.market.ggs", "mobile9.activity.MainActivity"));
                    intent.putExtra("from_hydra", Utils.getPackageName());
                    context.startActivity(intent);
                    listener.onDismiss();
                } else {
                    // Without the market app, the Listener is only told about the migration state,
                    // and its UI decides what to offer.
                    notifyUpdateState(context);
                }
            }
        }

        return false;
    }

    /**
     * Forces the next refreshNotice to make a request, because getCachedResponse will find
     * nothing.
     */
    public static void resetUpdateCache(Context context) {
        clearCachedResponse(context);
    }

    /**
     * The listener is called on the main thread once the notice has been fetched or kept from
     * cache. It is not called if pause cancels the task first.
     */
    public static void checkForUpdate(Context context, CheckListener listener) {
        Update.CheckTask task = new Update.CheckTask(context, listener);
        checkTask = task;

        // API levels above GINGERBREAD_MR1 use the thread pool. execute() there would queue the
        // task on AsyncTask's single serial executor, behind any other task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * The pending check's listener works on the activity, so pausing it cancels the check. The
     * next checkForUpdate starts a new one.
     */
    public static void pause(Activity activity) {
        if (checkTask != null) {
            // cancel(false) lets a running refresh finish, but AsyncTask then skips onPostExecute,
            // so onCheckComplete is not called.
            checkTask.cancel(false);
            checkTask = null;
        }
    }

    /**
     * The dialogs are built on the activity, so a finishing activity takes them with it. Their
     * dismiss listeners are not run, because the stopped activity can no longer commit.
     */
    public static void stop(Activity activity) {
        if (activity.isFinishing()) {
            if (updateDialog != null) {
                updateDialog.setOnDismissListener(null);
                updateDialog.dismiss();
                updateDialog = null;
            }
            if (uninstallDialog != null) {
                // This dialog has no dismiss listener, so plain dismiss is enough here.
                uninstallDialog.dismiss();
                uninstallDialog = null;
            }
        }
    }

    /**
     * Does nothing when no Listener is registered. It reads the cache twice, once inside the
     * migrate check and once for the second flag.
     */
    public static void notifyUpdateState(Context context) {
        if (listener != null) {
            // Migration is reported as available only when the notice asks for it and
            // DownloadBackend counts at least two downloads. With one download or none it is
            // reported false.
            boolean migrateAvailable = needsMigrate(getCachedResponse(context)) && DownloadBackend.countDownloads() >= 2;
            UpdateResponse response = getCachedResponse(context);
            listener.onStateChanged(
                    migrateAvailable,
                    response != null && isNewerVersion(Utils.getVersionName(), response.version) && getApkFile(response).exists());
        }
    }

    /**
     * False for a null response or an empty migrate URL. In a store build, a migrate URL also
     * counts only when the notice says the app is not in the store.
     */
    private static boolean needsMigrate(UpdateResponse response) {
        return response != null
                && response.migrate != null
                && !response.migrate.isEmpty()
                && (!App.isStoreBuild() || !response.in_store);
    }

    public static void startDownload(UpdateResponse response) {
        // Set before the task is created, so isDownloading reports true right away.
        // DownloadTask.download clears it when it ends.
        downloading = true;
        Update.DownloadTask task = new Update.DownloadTask(response, false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public static void clearCachedResponse(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("update_response")
                .remove("update_timestamp")
                .apply();
    }

    /**
     * A null response falls back to the cache, and with no fresh cache nothing is opened. migrate
     * chooses the shared upgrade apk over the per-version apk.
     */
    public static void openDownloadedApk(Context context, UpdateResponse response, boolean migrate) {

        if (response == null) {
            response = getCachedResponse(context);
            if (response == null) return;
        }

        File apkFile;
        if (migrate) {
            apkFile = getUpgradeFile();
        } else {
            apkFile = getApkFile(response);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the file through a file: Uri typed as an Android package archive, so the system
        // installer can take it.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, which has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.getApplicationContext().startActivity(intent);
    }

    public static void setListener(Listener listener) {
        Update.listener = listener;
    }

    /**
     * A null response falls back to the cache; no fresh cache means false. A force-migrate answer
     * checks the shared upgrade file. Otherwise the per-version apk counts only if its version is
     * newer than the one installed, so a leftover apk for the current version reads as not
     * downloaded.
     */
    public static boolean isDownloaded(Context context, UpdateResponse response) {
        boolean downloaded = false;

        if (response == null) {
            response = getCachedResponse(context);
            if (response == null) return false;
        }

        if (response.force_migrate) {
            downloaded = getUpgradeFile().exists();
        } else {
            boolean isNewer = isNewerVersion(Utils.getVersionName(), response.version);

            if (isNewer) {
                File file = getApkFile(response);
                downloaded = file.exists();
            }
        }

        return downloaded;
    }

    public static boolean isDownloading() {
        return downloading;
    }

    /**
     * Returns true only when a migrate-mode download was just started. If the upgrade file already
     * exists, the Listener is told at once, with both flags true, and false is returned. No fresh
     * cache also gives false.
     */
    public static boolean ensureDownloaded(Context context) {
        UpdateResponse response = getCachedResponse(context);
        if (response != null) {
            File apkFile = getUpgradeFile();
            if (!apkFile.exists()) {
                Update.DownloadTask task = new Update.DownloadTask(response, true);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }

                return true;
            } else if (listener != null) {
                listener.onDownloadFinished(true, true);
            }
        }
        return false;
    }

    /**
     * Returns null when the context is null, when nothing is stored, when the entry is an hour old
     * or older, or when the JSON does not parse. A stale entry is left in place; it is just
     * ignored.
     */
    private static UpdateResponse getCachedResponse(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String json = prefs.getString("update_response", null);
            if (json != null) {
                // A missing timestamp reads as 0, so such an entry counts as expired.
                int timestamp = prefs.getInt("update_timestamp", 0);
                Calendar calendar = Utils.calendarFromSeconds(timestamp);
                calendar.add(Calendar.SECOND, 3600); // 1 hour

                if (Calendar.getInstance().before(calendar)) {
                    try {
                        return App.getGson().fromJson(json, UpdateResponse.class);
                    } catch (JsonSyntaxException e) {
                    }
                }
            }
        }

        return null;
    }

    private static File getApkFile(UpdateResponse response) {
        // Names the file after the notice's package and version. For example, app
        // "com.example.app" and version "2.1" give com.example.app_2.1.apk in the update dir.
        String filename = String.format("%s_%s.apk", response.app, response.version);
        return new File(getUpdateDir(), filename);
    }

    static File getUpdateDir() {
        return new File(FileManager.getStorageDir(), ".update");
    }

    static File getUpgradeFile() {
        // A single fixed file name serves every migration download, whatever version the notice
        // names.
        String filename = String.format("%s_upgrade.apk", "com.mobile9.market.ggs");
        return new File(getUpdateDir(), filename);
    }

    /**
     * Compares dot-separated numeric parts from the left, and the first unequal part decides. For
     * example, current "1.9" and other "1.10" give 1 = 1, then 10 > 9, so true. Equal strings
     * return false at once.
     */
    private static boolean isNewerVersion(String current, String other) {
        boolean isNewer = false;
        if (!other.equals(current)) {
            String[] ov = other.split("\\.");
            String[] cv = current.split("\\.");

            for (int i = 0; i < Math.max(cv.length, ov.length); ++i) {
                int ovi = 0, cvi = 0;
                try {
                    // Parsing stops at the first failure. If the part of other is missing or not a
                    // number, cvi stays 0 too and the position counts as equal. For example, other
                    // "1.2" against current "1.2.1" ends equal and gives false, while other
                    // "1.2.1" against current "1.2" gives 1 > 0 and true.
                    ovi = Integer.parseInt(ov[i]);
                    cvi = Integer.parseInt(cv[i]);
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    // ignore
                }

                if (ovi > cvi) {
                    isNewer = true;
                    break;
                }

                if (ovi < cvi) {
                    break;
                }
            }
        }

        return isNewer;
    }

    private static boolean isMarketInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info != null;
    }

    /**
     * Streams one apk to a temp file and reports to the static Listener on the main thread.
     * Progress arrives as (bytes so far, content length) and the result as a finished flag, each
     * tagged with the migrate mode.
     */
    static class DownloadTask extends AsyncTask<Void, Long, Boolean> {

        private int lastPercent = 0;
        private long lastBytes = 0;
        private UpdateResponse response;
        private boolean migrate;

        public DownloadTask(UpdateResponse r, boolean migrateMode) {
            response = r;
            // A force-migrate notice always downloads the migration apk, even when started through
            // startDownload.
            migrate = migrateMode || response.force_migrate;
        }

        protected Boolean doInBackground(Void... params) {
            return download();
        }

        protected void onPostExecute(Boolean finished) {
            super.onPostExecute(finished);

            if (Update.listener != null) {
                Update.listener.onDownloadFinished(finished, migrate);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            // Both longs are cast to int for the Listener, so values above Integer.MAX_VALUE do
            // not keep their size.
            int progress = (int) (long) values[0];
            int progressMax = (int) (long) values[1];

            if (Update.listener != null) {
                Update.listener.onProgress(progress, progressMax, migrate);
            }
        }

        /**
         * Returns true only when the file ends up under its final name with a size that matches
         * the server's. Every other outcome deletes the temp file and returns false.
         */
        private Boolean download() {
            boolean finished = false;

            String unprocessedUrl = response.update;
            if (migrate) {
                unprocessedUrl = response.migrate;
            }
            String url = LinksBackend.processUrl(unprocessedUrl);
            Call call = Http.request().url(url).newCall();
            InputStream inputStream = null;
            OutputStream outputStream = null;

            File apkTempFile = null;
            try {
                File dir = getUpdateDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                if (migrate) {
                    // Writing to a .tmp name first means the final apk name, which isDownloaded
                    // checks, only appears after a complete download.
                    apkTempFile = new File(getUpdateDir(), String.format("%s_upgrade.tmp", "com.mobile9.market.ggs"));
                } else {
                    apkTempFile = new File(getUpdateDir(), String.format("%s_%s.tmp", response.app, response.version));
                }

                if (apkTempFile.exists()) {
                    apkTempFile.delete();
                }

                // The temp file is created before the request runs, so a failed request still
                // leaves one behind for the branches below to delete.
                outputStream = new FileOutputStream(apkTempFile);

                // This local Response shadows the task's UpdateResponse field, so the field is
                // read below as this.response.
                Response response = call.execute();
                if (response.code() == 200) {
                    inputStream = response.body().byteStream();

                    byte[] buffer = new byte[4096];
                    int read;

                    long total = 0, contentLength = response.body().contentLength();

                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        total += read;
                        // Progress is published only after more than 10000 new bytes and a
                        // strictly higher rounded percent. For example, with a content length of
                        // 1000000, three 4096-byte reads give 12288 bytes, about 1.23, rounded to
                        // 1 percent, so the first update is sent. With an unknown length of -1 the
                        // percent is negative and no progress is ever sent.
                        if (total - lastBytes > 10000) {
                            lastBytes = total;
                            int percent = (int) Math.round(((float) total / contentLength) * 100.0);
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                publishProgress(total, contentLength);
                            }
                        }
                    }
                    outputStream.flush();

                    // A known length must match exactly. An unknown length (-1) accepts any
                    // non-empty body.
                    finished = total == contentLength;

                    // content length unknown
                    if (contentLength == -1) finished = total > 0;

                    if (finished) {
                        File apkFile = null;
                        if (migrate) {
                            apkFile = getUpgradeFile();
                        } else {
                            apkFile = getApkFile(this.response);
                        }
                        // The rename result is not checked. Instead, the final file's existence
                        // and size are checked again on the next line.
                        apkTempFile.renameTo(apkFile);
                        finished = apkFile.exists() && (contentLength > 0 && apkFile.length() == contentLength || contentLength == -1 && apkFile.length() >= total);
                    } else if (apkTempFile.exists()) {
                        apkTempFile.delete();
                    }
                } else {
                    // For any status other than 200, the body is closed and no bytes are written.
                    response.body().close();
                    apkTempFile.delete();
                }

            } catch (IOException e) {
                if (apkTempFile.exists()) {
                    apkTempFile.delete();
                }
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            // Cleared on every path that returns from this method, so it tracks only the latest
            // download.
            downloading = false;

            return finished;
        }
    }

    /**
     * Runs refreshNotice off the main thread and then calls the check listener on it. The context
     * is kept until the task ends.
     */
    static class CheckTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        private CheckListener listener;

        public CheckTask(Context context, CheckListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Update.refreshNotice(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (listener != null) {
                listener.onCheckComplete();
            }
        }
    }

    /**
     * Registered through setListener and shared by every download and state update.
     */
    public static interface Listener {
        public void onProgress(int progress, int progressMax, boolean migrate);
        public void onDownloadFinished(boolean result, boolean migrate);
        /**
         * migrateAvailable follows needsMigrate plus the download count. jarDownloaded is true
         * when a newer version's apk is already on storage.
         */
        public void onStateChanged(boolean migrateAvailable, boolean jarDownloaded);
    }

    public static interface CheckListener {
        public void onCheckComplete();
    }

    /**
     * Given to handleUpdate. onUpdateRequired comes just before the UpdateFragment replaces the
     * container. onDismiss comes when the forced-update dialog closes, or when control is handed
     * to the market app.
     */
    public static interface HandleListener {
        public void onUpdateRequired();
        public void onDismiss();
    }
}
