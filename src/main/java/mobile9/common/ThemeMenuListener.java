/*
 * Handles the mtz theme menu from FileHandler.showThemeMenu. The "miui" row, added only when the
 * theme manager package is installed, launches that package's ACTION_MAIN activity and shows a
 * not-installed dialog if none resolves; "delete" asks for confirmation; the leading message row
 * has no case and triggers nothing here.
 */
package mobile9.common;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.util.ResourcesUtil;

class ThemeMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    ThemeMenuListener(FileHandler handler, List<String> items, DownloadItem item, FileHandler.Callback callback) {
        this.handler = handler;
        this.items = items;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (items.get(which)) {
            case "miui":
                // The intent names only an action, a default category and the package, so the
                // system resolves an entry activity inside that package; the catch still covers
                // the case where none matches.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage("com.android.thememanager");
                try {
                    handler.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    new AlertDialog.Builder(handler.context)
                        .setMessage(ResourcesUtil.getString(R.string.miui_theme_not_install))
                        .setPositiveButton(ResourcesUtil.getString(R.string.ok), null)
                        .show();
                }
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
