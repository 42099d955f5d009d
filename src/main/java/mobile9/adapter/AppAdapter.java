/*
 * Lists the device's launchable apps in a RecyclerView, one cell layout per app. loadApps fills a
 * static list shared by every instance: it reads a JSON array stored in the default
 * SharedPreferences under "installed_apps" or, failing that, queries the PackageManager for
 * launcher activities, writes each icon as a PNG into a cache folder and stores the new array. The
 * list is then handed to the adapter on the main looper and sorted by name, ignoring case. filter
 * narrows that shared list by a case-insensitive substring, clearCache makes the next loadApps
 * rebuild it, and a tap on a cell reports its item to the listener and marks it selected.
 */
package mobile9.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.holder.AppViewHolder;
import mobile9.adapter.model.AppItem;
import mobile9.adapter.model.AppItemCache;
import mobile9.core.App;
import mobile9.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @ingroup Adapter
 * 
 * @brief Adapter for device installed apps.
 * 
 * This class is responsible for adapting the dataset of installed apps to the RecyclerView.
 * 
 */
public class AppAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /* The selected cell position */
    private int selectedPosition = -1;

    /**
     * Static, so one loaded list serves every adapter instance until clearCache sets it to null;
     * filter does nothing while it is null, so loadApps has to run first.
     */
    private static List<AppItem> cachedApps;

    /**
     * Rows shown now: after loadApps this is the shared cachedApps list itself, after a non-empty
     * filter it is a new list of matches.
     */
    public List<AppItem> items = new ArrayList<AppItem>();
    private SharedPreferences prefs;
    private Context context;
    /**
     * May be null: onClick then ignores taps and filter skips onFilterStarted.
     */
    public AppAdapter$Listener listener;

    /**
     * @ingroup Adapter
     * 
     * @brief Creates the view holder for an app cell
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // There is a single cell layout, so viewType is not consulted.
        int layoutId = R.layout.cell_app;

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        AppViewHolder appViewHolder = new AppViewHolder(view);

        return appViewHolder;
    }

    /**
     * @ingroup Adapter
     * 
     * @brief Binds the item at the given position to the view holder.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AppViewHolder appViewHolder = (AppViewHolder)holder;
        Object item = items.get(position);

        ((AppItem)item).bindViewHolder(appViewHolder.appHolder, position, (position == selectedPosition));

        // onClick reads the row position from this view's tag as an Integer, so only cells that
        // expose a tap view can be selected.
        if (appViewHolder.appHolder.tapView != null) {
            appViewHolder.appHolder.tapView.setOnClickListener(this);
        }
    }

    /**
     * @param context
     * @param listener
     */
    public AppAdapter(Context context, AppAdapter$Listener listener) {

        this.context = context;
        this.listener = listener;

        // The same default preferences file that clearCache edits, so both work on the same
        // "installed_apps" key.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * @brief Removes the cached installed apps from the SharedPreferences and from memory
     */
    public static void clearCache(Context context) {

        // Dropping both the stored JSON and the in-memory list means the next loadApps finds
        // nothing to reuse and scans the PackageManager again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("installed_apps").apply();
        cachedApps = null;
    }

    /**
     * @details Copy system installed apps in SharedPreferences, loads the list of items and sort the items
     */
    public final void loadApps() {

        // An empty list counts as not loaded, so it is rebuilt on every call, from the stored JSON
        // when that is present.
        if (cachedApps == null || cachedApps.isEmpty()) {
            cachedApps = new ArrayList<AppItem>();
            JSONArray appsArray = null;
            String appsValue = prefs.getString("installed_apps", null);

            if (appsValue != null) {
                try {
                    // A malformed stored value leaves appsArray null, which falls through to a
                    // fresh scan whose result replaces it.
                    appsArray = new JSONArray(appsValue);
                } catch (JSONException e) {}
            }

            if (appsArray == null) {
                PackageManager pm = this.context.getPackageManager();
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Folder under the app's cache directory holding one PNG per launcher activity.
                File cacheDir = new File(this.context.getCacheDir(), "installed_apps");

                // Old icons are removed before the rescan; a plain file with this name is deleted
                // so mkdirs can create the folder.
                if (cacheDir.exists()) {
                    if (cacheDir.isDirectory()) {
                        File[] files = cacheDir.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                    } else {
                        cacheDir.delete();
                    }
                }
                cacheDir.mkdirs();

                // With flags 0 this returns every activity that handles MAIN with the LAUNCHER
                // category, so a package with two launcher activities yields two items.
                List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(launcherIntent, 0);
                appsArray = new JSONArray();

                for (ResolveInfo info : resolveInfoList) {
                    ActivityInfo activityInfo = info.activityInfo;
                    AppItemCache item = new AppItemCache();
                    item.packageName = activityInfo.applicationInfo.packageName;
                    item.appName = info.loadLabel(pm).toString();
                    item.className = activityInfo.name;

                    Drawable drawable = null;
                    try {
                        // The icon is looked up per package; if the package can't be found the
                        // item is still stored, just without an icon path.
                        drawable = pm.getApplicationIcon(item.packageName);
                    } catch (PackageManager.NameNotFoundException e) {}

                    if (null != drawable) {
                        Bitmap bitmap = null;

                        // A BitmapDrawable already holds pixels; any other drawable is drawn onto
                        // a new bitmap below.
                        if (drawable instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable)drawable).getBitmap();
                        } else {

                            int w = drawable.getIntrinsicWidth();
                            int h = drawable.getIntrinsicHeight();

                            int iconSize = Utils.getLauncherIconSize();
                            // Drawables with no intrinsic size report 0 or -1, which createBitmap
                            // rejects, so the launcher icon size is used: w = -1, h = 96 with an
                            // icon size of 144 gives a 144 by 96 bitmap.
                            if (w <= 0) {
                                w = iconSize;
                            }
                            if (h <= 0) {
                                h = iconSize;
                            }

                            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(bitmap);

                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            drawable.draw(canvas);
                        }

                        // Files are named after the activity class, so two activities of one
                        // package get separate files; PNG is lossless, so the quality of 100 has
                        // no effect.
                        File iconFile = new File(cacheDir, item.className + ".png");
                        FileOutputStream out;
                        try {
                            out = new FileOutputStream(iconFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();

                            // The path is recorded only after the write finishes; an IO failure
                            // leaves appIcon unset.
                            item.appIcon = iconFile.getAbsolutePath();
                        } catch (FileNotFoundException e) {}
                          catch (IOException e) {}
                    }

                    // Each entry is a JSON string holding Gson's output for the item, so the array
                    // holds strings rather than objects and is read back with getString.
                    appsArray.put(App.getGson().toJson(item, AppItemCache.class));
                }

                // Stored so that later calls reuse the list without scanning again until
                // clearCache removes it.
                prefs.edit().putString("installed_apps", appsArray.toString()).apply();
            }

            // Entries that fail to read are skipped, so cachedApps can hold fewer items than the
            // array.
            for (int i = 0; i < appsArray.length(); i++) {
                try {
                    AppItemCache cachedItem = App.getGson().fromJson(appsArray.getString(i), AppItemCache.class);
                    cachedApps.add(new AppItem(cachedItem));
                } catch (JSONException e) {}
            }
        }

        // items takes cachedApps, sorts it (the cache itself) and is notified on the main looper,
        // so loadApps may run off the main thread.
        new Handler(Looper.getMainLooper()).post(new ShowAppsRunnable(this, cachedApps));

    }

    /**
     * @param searchString
     * 
     * @details Shows only the installed apps whose name contains the given text
     */
    public final synchronized void filter(String searchString) {

        // Before the first load this returns at once, without calling onFilterStarted.
        if (cachedApps != null) {
            // Positions change with the filter, so the old highlight is dropped.
            selectedPosition = -1;

            if (listener != null) {
                listener.onFilterStarted();
            }

            // An empty search restores the full list through loadApps, which shows it on the main
            // looper rather than at once.
            if (searchString.isEmpty()) {
                loadApps();
            } 
            else {
                List<AppItem> localItems = new ArrayList<AppItem>();

                for (AppItem item : cachedApps) {
                    // Case-insensitive substring test: the search "mail" matches "Gmail" and "Mail
                    // Box".
                    if (item.getAppName().toLowerCase().contains(searchString.toLowerCase())) {
                        localItems.add(item);
                    }
                }
                
                // A new list, so the shared cache stays complete for the next search.
                this.items = localItems;
                sortItems();
                
                notifyDataSetChanged();
            }
        }
    }

    /**
     * @brief Sorts the items List by app name
     */
    synchronized void sortItems() {

        // Sorts in place whatever items points to; after loadApps that is the shared cache itself.
        Collections.sort(items, new AppNameComparator(this));

    }

    /**
     * @return Returns the size of items List
     */
    @Override
    public final int getItemCount() {

        return items.size();
    }

    /**
     * @param view
     * 
     * @details Takes the item position from the tag, highlights the selected item and passes it to the listener
     */
    @Override
    public void onClick(View view) {

        if (listener != null) {
            switch (view.getId()) {
                case R.id.tap:

                    // The tag must hold the row position as an Integer; bindViewHolder then draws
                    // the row at selectedPosition as selected.
                    selectedPosition = (Integer)view.getTag();
                    AppItem item = items.get(selectedPosition);
                    listener.onAppClicked(item);
                    // A full refresh redraws both the previously highlighted row and the new one.
                    notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Hands the loaded apps to the adapter, sorted, and runs notifyDataSetChanged when loadApps
     * posts it to the main looper.
     */
    private static class ShowAppsRunnable implements Runnable {

        @Override
        public void run() {

            adapter.items = apps;
            adapter.sortItems();
            // Must run on the main looper, where the RecyclerView reads items.
            adapter.notifyDataSetChanged();
        }

        final AppAdapter adapter;
        final List<AppItem> apps;

        ShowAppsRunnable(final AppAdapter adapter, final List<AppItem> apps) {

            this.adapter = adapter;
            this.apps = apps;
        }
    }

    private static class AppNameComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            AppItem item1 = (AppItem)o1;
            AppItem item2 = (AppItem)o2;

            // Case is ignored, so "camera" sorts before "Clock".
            return item1.getAppName().compareToIgnoreCase(item2.getAppName());
        }

        final AppAdapter adapter;

        AppNameComparator(final AppAdapter adapter) {

            this.adapter = adapter;
        }
    }
}
