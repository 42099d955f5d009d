/*
 * Shows the confirmation toast after RingtoneMenuListener changes a default sound, picking the
 * message from the RingtoneManager type it was given.
 */
package mobile9.common;

import android.media.RingtoneManager;
import android.widget.Toast;

import com.mobile9.cronus.R;

class RingtoneToastTask implements Runnable {

    final FileHandler handler;
    /**
     * A RingtoneManager TYPE_* constant.
     */
    final int         ringtoneType;

    RingtoneToastTask(FileHandler handler, int ringtoneType) {
        this.handler = handler;
        this.ringtoneType = ringtoneType;
    }

    @Override
    public void run() {
        String message = null;
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
            message = handler.context.getString(R.string.ringtone_set);
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
            message = handler.context.getString(R.string.notification_sound_set);
        else if (ringtoneType == RingtoneManager.TYPE_ALARM)
            message = handler.context.getString(R.string.alarm_sound_set);

        // A type other than ringtone, notification or alarm maps to no message, so no toast
        // appears.
        if (message != null)
            Toast.makeText(handler.context, message, Toast.LENGTH_SHORT).show();
    }
}
