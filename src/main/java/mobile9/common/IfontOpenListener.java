/*
 * Positive button of the callback-less font dialog when the font app is installed: starts its
 * launcher activity, found by ACTION_MAIN with CATEGORY_LAUNCHER limited to that package.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.content.Intent;

class IfontOpenListener implements DialogInterface.OnClickListener {

    final FileHandler handler;

    IfontOpenListener(FileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage("com.kapp.ifont");
        handler.context.startActivity(intent);
    }
}
