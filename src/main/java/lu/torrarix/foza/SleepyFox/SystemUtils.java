/*
 * Static checks on the running process and the device, each answered from platform calls or
 * DeviceInfo.
 */
package lu.torrarix.foza.SleepyFox;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

public class SystemUtils {
    public static boolean isMainProcess(Context context) {
        String process = Application.getProcessName();
        // A null process name also counts as the main process.
        return process == null || process.equals(context.getPackageName());
    }

    /** A process in the foreground (or running a foreground service) may start services. */
    public static boolean isBackgroundStartAllowed() {
        int importance = DeviceInfo.getBackgroundState();
        // A negative state allows the start. Otherwise, lower importance numbers mean more visible
        // processes, so foreground and foreground-service levels pass.
        return importance < 0 || importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
    }

    /** Device identifiers are off limits to apps from Android 10 on. */
    public static boolean isRestricted() {
        // API level 29 is Android 10.
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isSupportedDevice() {
        // Compares Build.MANUFACTURER with one maker name, ignoring case.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
