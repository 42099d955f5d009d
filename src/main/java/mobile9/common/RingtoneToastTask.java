package mobile9.common;

import android.media.RingtoneManager;
import android.widget.Toast;

import com.mobile9.cronus.R;

/**
 * Shows the confirmation text for the slot that was set. Any type other than the three handled
 * shows nothing.
 */
class RingtoneToastTask implements Runnable {

    final FileHandler handler;
    /**
     * Holds a RingtoneManager TYPE_* constant, not FileHandler's menu mode.
     */
    final int         mode;

    RingtoneToastTask(FileHandler handler, int mode) {
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public void run() {
        String message = null;
        if (mode == RingtoneManager.TYPE_RINGTONE)
            message = handler.context.getString(R.string.ringtone_set);
        else if (mode == RingtoneManager.TYPE_NOTIFICATION)
            message = handler.context.getString(R.string.notification_sound_set);
        else if (mode == RingtoneManager.TYPE_ALARM)
            message = handler.context.getString(R.string.alarm_sound_set);

        if (message != null)
            Toast.makeText(handler.context, message, Toast.LENGTH_SHORT).show();
    }
}
