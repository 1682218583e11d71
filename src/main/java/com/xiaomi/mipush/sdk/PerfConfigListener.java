/*
 * Re-reads the client config through ClientConfigManager and applies it each time it runs. The id
 * and description only go to the base listener, and the context is kept from construction because
 * run receives none.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import lu.torrarix.foza.SleepyFox.BootModeManager;
import lu.torrarix.foza.SleepyFox.ClientConfigManager;
import lu.torrarix.foza.SleepyFox.ConfigApplier;

/**
 * When the settings change, the report switches are read and put in force again.
 */
public class PerfConfigListener extends BootModeManager.ConfigListener {
    public final Context context;

    public PerfConfigListener(int id, String description, Context context) {
        super(id, description);
        this.context = context;
    }

    @Override
    public void run() {
        ConfigApplier.apply(context, ClientConfigManager.getConfig(context));
    }
}
