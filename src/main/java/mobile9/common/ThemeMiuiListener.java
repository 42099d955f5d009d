/*
 * Positive button of the callback-less mtz theme dialog: launches the theme manager package's main
 * activity. That dialog is shown without checking whether the package is installed, so
 * ActivityNotFoundException is caught and turned into an explanatory dialog.
 */
package mobile9.common;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import mobile9.util.ResourcesUtil;

class ThemeMiuiListener implements DialogInterface.OnClickListener {

    final FileHandler handler;

    ThemeMiuiListener(FileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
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
    }
}
