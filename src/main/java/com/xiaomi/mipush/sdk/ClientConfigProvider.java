/*
 * Builds a new ClientConfig from the BootModeManager settings on each call, so a change in
 * settings shows up on the next call. When a key is absent, event upload defaults to on and perf
 * upload to off.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import lu.torrarix.foza.SleepyFox.BootModeManager;
import lu.torrarix.foza.SleepyFox.ClientConfig;
import lu.torrarix.foza.SleepyFox.ClientConfigManager;
import lu.torrarix.foza.SleepyFox.ConfigKey;

/**
 * Reads the report switches from the SDK's settings.
 */
public class ClientConfigProvider implements ClientConfigManager.Provider {
    @Override
    public ClientConfig getConfig(Context context) {
        BootModeManager settings = BootModeManager.getInstance(context);
        ClientConfig config = new ClientConfig();
        config.eventUploadEnabled = settings.getBoolean(ConfigKey.EventUploadSwitch.getValue(), true);
        config.perfUploadEnabled = settings.getBoolean(ConfigKey.PerfUploadSwitch.getValue(), false);
        return config;
    }
}
