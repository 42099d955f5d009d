/*
 * Positive button of the callback-less zip theme dialog when the export app is missing: opens that
 * app's store details page.
 */
package mobile9.common;

import android.content.DialogInterface;

import mobile9.util.Utils;

class ThemerStoreListener implements DialogInterface.OnClickListener {

    final FileHandler handler;

    ThemerStoreListener(FileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.openUri("market://details?id=com.mycolorscreen.themer");
    }
}
