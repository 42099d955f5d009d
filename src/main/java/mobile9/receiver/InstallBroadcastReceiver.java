/*
 * Captures the install referrer delivered by the Play Store broadcast and keeps it for one later
 * read. onReceive takes the referrer from the intent's data path, or else from its "referrer"
 * extra, percent-decodes it and saves it in the default SharedPreferences under "referrer".
 * consumeReferrer reads that stored string and deletes it, then parses it into a File and a
 * download flag. It only returns a result after onReceive has stored a value, and only once for
 * each stored value.
 */
package mobile9.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.File;

// This BroadcastReceiver is required in order to listen for the
// com.android.vending.INSTALL_REFERRER broadcast from market.
public class InstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrerString = intent.getStringExtra("referrer");

        if (referrerString != null) {
            // Nothing is stored unless a "referrer" extra is present and the action is the
            // install-referrer one, although the stored value may come from the data URI instead.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                Uri data = intent.getData();
                // When the intent has a data URI, its path wins over the extra.
                String referrer = data != null ? data.getPath() : null;
                referrer = referrer!=null ? referrer : referrerString;
                referrer = decodeValue(referrer);
                // Puts the decoded value back on the intent so later readers of this intent see
                // the same string that was saved.
                intent.putExtra("referrer", referrer);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // apply() writes in the background, so a consumeReferrer call made at once can
                // still read the new value from memory.
                pref.edit().putString("referrer", referrer).apply();
            }
        }
    }

    /**
     * Percent-decodes but keeps '+' literal instead of turning it into a space, e.g. "fid%3D12+x"
     * becomes "fid=12+x". If UTF-8 is unsupported or an escape is malformed the raw value is
     * returned.
     */
    private static String decodeValue(String value) {
        try {
            // work around valid url caracters which are invalid in a 'application/x-www-form-urlencoded' string
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8").replace("%2B", "+");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Returns a map with "f" (File) and "download" (Boolean), or null if nothing is stored or no
     * fid/asf pair is found. For example, "fid=12&op=dl" gives a File with id 12 and download
     * true. "asf=abc" gives asf_id "abc", family "apps" and download false.
     */
    public static Map<String, Object> consumeReferrer(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String referrerParams = pref.getString("referrer", null);

        if (referrerParams != null) {
            // The key is removed before parsing, so a referrer that does not parse is still used
            // up and never read again.
            pref.edit().remove("referrer").apply();

            File f = null;
            boolean download = false;

            String[] params = referrerParams.split("&");
            for (String param : params) {
                String kv[] = param.split("=");
                // A pair counts only if it splits into exactly two parts, so "fid", "fid=" and
                // "a=b=c" are skipped.
                if (kv.length == 2) {
                    // The first fid or asf pair decides the File, and later ones are ignored.
                    // op=dl is still honored wherever it appears.
                    if (f == null) {
                        if (kv[0].equals("fid")) {
                            f = new File();
                            try {
                                f.id = Integer.parseInt(kv[1]);
                            } catch (NumberFormatException ignored) {}
                        } else if (kv[0].equals("asf")) {
                            f = new File();
                            f.asf_id = kv[1];
                            f.family = "apps";
                        }
                    }
                    if (kv[0].equals("op") && kv[1].equals("dl")) {
                        download = true;
                    }
                }
            }

            if (f != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("f", f);
                map.put("download", download);
                return map;
            }
        }

        return null;
    }
}
