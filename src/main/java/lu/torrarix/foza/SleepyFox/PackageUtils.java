/*
 * Looks up a package's info with no extra flags. When the package is missing or the lookup fails,
 * it falls back to version name "1.0" and version code 0; a null version name also gives "1.0".
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.pm.PackageInfo;

public class PackageUtils {
    public static String getVersionName(Context context, String packageName) {
        PackageInfo info = getInfo(context, packageName);
        return info == null || info.versionName == null ? "1.0" : info.versionName;
    }

    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = getInfo(context, packageName);
        // versionCode is the legacy int field.
        return info == null ? 0 : info.versionCode;
    }

    public static PackageInfo getInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
