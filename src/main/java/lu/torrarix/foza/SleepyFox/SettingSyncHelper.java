/*
 * Builds one text record of the boot mode and the data collection switch, and uploads it under
 * "settings" through DataUploader.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Tells the push server the settings that the client runs with.
 */
public class SettingSyncHelper {
    public static void start(Context context) {
        BootModeManager settings = BootModeManager.getInstance(context);
        // Unset values fall back to START's int and to isSupportedDevice, giving for example
        // "boot_mode=1,data_collection=false".
        new DataUploader(context).upload("settings", "boot_mode="
                + settings.getInt(ConfigKey.ServiceBootMode.getValue(), ServiceBootAction.START.getValue())
                + ",data_collection=" + settings.getBoolean(ConfigKey.DataCollectionSwitch.getValue(), SystemUtils.isSupportedDevice()));
    }
}
