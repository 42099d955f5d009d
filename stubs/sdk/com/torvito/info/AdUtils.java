// Stand-in for the Torvito ad-tracking helper: request() collects the device info, then calls onload().
package com.torvito.info;

import android.content.Context;

public class AdUtils {

    private static DeviceInfo deviceInfo;

    public AdUtils() {
    }

    public void request(Context context) {
        deviceInfo = new DeviceInfo();
        onload();
    }

    public void onload() {
    }

    public static DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }
}
