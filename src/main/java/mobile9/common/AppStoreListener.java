/*
 * Button handler that opens the store details URI for one package, fixed at construction;
 * FileHandler uses it when a companion watch-face app could not be launched.
 */
package mobile9.common;

import android.content.DialogInterface;

import mobile9.util.Utils;

class AppStoreListener implements DialogInterface.OnClickListener {

    final FileHandler handler;
    final String packageName;

    AppStoreListener(FileHandler handler, String packageName) {
        this.handler = handler;
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.openUri("market://details?id=" + this.packageName);
    }
}
