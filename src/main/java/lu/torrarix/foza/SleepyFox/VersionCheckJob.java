/*
 * Each run uploads one "version" event through EventUploader, joining the constant SDK_VERSION
 * with the app's version name, for example "sdk=3_8_2,app=1.0".
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Runs periodically: reports the SDK and app versions that run.
 */
public class VersionCheckJob implements Runnable {
    public final Context context;

    public VersionCheckJob(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        new EventUploader(context).upload("version", "sdk=" + StateChecker.SDK_VERSION
                + ",app=" + PackageUtils.getVersionName(context, context.getPackageName()));
    }
}
