// Stand-in for the Torvito device info: the device's android.os.Build values as url-encoded form fields.
package com.torvito.info;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceInfo {

    final String brand = Build.BRAND;
    final String manufacturer = Build.MANUFACTURER;
    final String model = Build.MODEL;
    final String device = Build.DEVICE;
    final String release = Build.VERSION.RELEASE;
    final int sdk = Build.VERSION.SDK_INT;

    /** One "name=value" field per value, led by the event they are sent for. */
    public String[] toArray(String event) {
        return new String[] {
                field("event", event),
                field("brand", brand),
                field("manufacturer", manufacturer),
                field("model", model),
                field("device", device),
                field("os_version", release),
                field("sdk", String.valueOf(sdk))
        };
    }

    private static String field(String name, String value) {
        try {
            return name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return name + "=";
        }
    }
}
