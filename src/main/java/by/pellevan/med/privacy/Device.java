/*
 * Reads the OS release and device model from android.os.Build.
 */
package by.pellevan.med.privacy;

import android.os.Build;

public final class Device {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
