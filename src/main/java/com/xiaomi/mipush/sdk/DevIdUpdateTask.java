/*
 * Hashes the device identifier joined with the package name, so two apps on one device get
 * different ids. The id is stored in PushConfig and as vdevid in the mipush_device preferences,
 * which commit writes at once.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import lu.torrarix.foza.SleepyFox.DeviceInfo;
import lu.torrarix.foza.SleepyFox.PushConfig;
import lu.torrarix.foza.SleepyFox.StringHelper;

/**
 * Works out the device id for this app (a hash of the device's id and the package) and keeps it,
 * also as the virtual device id.
 */
public class DevIdUpdateTask implements Runnable {
    @Override
    public void run() {
        Context context = PushManager.appContext;
        String devId = StringHelper.hash(DeviceInfo.getDeviceIdentifier(context) + context.getPackageName());
        PushConfig.getInstance(context).setDeviceId(devId);
        context.getSharedPreferences("mipush_device", Context.MODE_PRIVATE).edit().putString("vdevid", devId).commit();
    }
}
