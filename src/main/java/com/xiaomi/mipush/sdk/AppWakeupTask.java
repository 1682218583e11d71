/*
 * Walks the given package names and, for each installed one, reads its package info with its
 * services listed and passes it to PushManager.wakeUpFromPackage. A name the PackageManager
 * doesn't know raises NameNotFoundException and is skipped, so one missing package doesn't stop
 * the rest.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Wakes the push handler of each named package; a package that isn't installed is skipped.
 */
public class AppWakeupTask implements Runnable {
    public final String[] packages;
    public final Context context;

    public AppWakeupTask(String[] packages, Context context) {
        this.packages = packages;
        this.context = context;
    }

    @Override
    public void run() {
        for (String name : packages) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(name, PackageManager.GET_SERVICES);
                PushManager.wakeUpFromPackage(context, info);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
    }
}
