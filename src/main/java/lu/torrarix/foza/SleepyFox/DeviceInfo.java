/*
 * Static readers of device facts for messages to the push server: the Android ID, the model, this
 * process's importance, a model and OS map, and the stored virtual device id.
 */
package lu.torrarix.foza.SleepyFox;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;

/**
 * What the SDK tells the push server about the device.
 */
public class DeviceInfo {
    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceExtra(Context context) {
        return Build.MODEL;
    }

    /** This process's importance, or -1 when unknown. */
    public static int getBackgroundState() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the given object in place, so the fresh instance is read
            // after the call.
            ActivityManager.getMyMemoryState(info);
            return info.importance;
        } catch (Throwable e) {
            return -1;
        }
    }

    public static void addClientInfo(Context context, Map<String, String> info) {
        info.put("model", Build.MODEL);
        info.put("os", Build.VERSION.RELEASE);
    }

    /** The virtual device id that DevIdUpdateTask stored. */
    public static String getVdevId(Context context) {
        // Null until something has stored a vdevid in the mipush_device prefs.
        return context.getSharedPreferences("mipush_device", Context.MODE_PRIVATE).getString("vdevid", null);
    }

    /** No advertising-id provider exists on this platform. */
    public static String getOaid(Context context) {
        return null;
    }
}
