package mobile9.common;

import android.content.DialogInterface;

class IfontInstallListener implements DialogInterface.OnClickListener {

    final FileHandler handler;

    IfontInstallListener(FileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Store page for iFont, offered when iFont is not installed.
        Downloader.openMarketUrl("market://details?id=com.kapp.ifont");
    }
}
