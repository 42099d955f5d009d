/*
 * Positive button of the callback-less font dialog when the font app is missing: opens that app's
 * store details URI.
 */
package mobile9.common;

import android.content.DialogInterface;

import mobile9.util.Utils;

class IfontInstallListener implements DialogInterface.OnClickListener {

    final FileHandler handler;

    IfontInstallListener(FileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.openUri("market://details?id=com.kapp.ifont");
    }
}
