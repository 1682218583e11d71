/*
 * A lazily made, process-wide singleton over one prefs file. saveAppInfo stores the app's
 * credentials, and saveRegistration stores the reg id along with the app version. isValid,
 * hasRegistration, isInitialized, isReady and needsReRegister all come down to whether those keys
 * are non-empty. Every write uses commit, so it is on disk before the call returns.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's push registration, kept in the "mipush" prefs: app id and token, the security token
 * sent with the register message, the reg id the server gave, the env type and the device id.
 */
public class PushConfig {
    public static PushConfig instance;

    public final Context context;
    public final SharedPreferences prefs;
    /** Id of the register message in flight; the answer with this id is the one stored. */
    public String registerId;

    public static synchronized PushConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PushConfig(context.getApplicationContext());
        }
        return instance;
    }

    public PushConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    public String getAppId() {
        return prefs.getString("appId", null);
    }

    public String getAppToken() {
        return prefs.getString("appToken", null);
    }

    public String getRegId() {
        return prefs.getString("regId", null);
    }

    public String getDeviceId() {
        return prefs.getString("devId", null);
    }

    public void setDeviceId(String deviceId) {
        prefs.edit().putString("devId", deviceId).commit();
    }

    public int getEnvType() {
        // An unset value means production, matching EnvironmentHelper.getCurrent.
        return prefs.getInt("envType", EnvironmentHelper.PRODUCTION);
    }

    public void setEnvironment(int envType) {
        prefs.edit().putInt("envType", envType).commit();
    }

    public void saveAppInfo(String appId, String appToken, String securityToken) {
        // Saving new credentials leaves any stored regId in place. matchesApp can tell whether the
        // stored pair has changed.
        prefs.edit().putString("appId", appId).putString("appToken", appToken)
                .putString("securityToken", securityToken).commit();
    }

    /** Stores the reg id the server issued, with the app version it was issued for. */
    public void saveRegistration(String regId) {
        // The stored version lets shouldUpdateClientInfo spot an upgrade later.
        prefs.edit().putString("regId", regId)
                .putString("appVersion", PackageUtils.getVersionName(context, context.getPackageName())).commit();
    }

    public boolean matchesApp(String appId, String appToken) {
        return TextUtils.equals(appId, getAppId()) && TextUtils.equals(appToken, getAppToken());
    }

    /** App id and token are stored. */
    public boolean isValid() {
        return !TextUtils.isEmpty(getAppId()) && !TextUtils.isEmpty(getAppToken());
    }

    public boolean hasRegistration() {
        return isValid() && !TextUtils.isEmpty(getRegId());
    }

    public boolean isInitialized() {
        return hasRegistration();
    }

    public boolean isReady() {
        return hasRegistration();
    }

    /** A registration that never got its reg id must be sent again. */
    public boolean needsReRegister() {
        // A new register is needed whenever the app id, token or reg id is empty, for example
        // after clearRegistration or clear.
        return !hasRegistration();
    }

    /** True once after the app's version changed since the registration. */
    public boolean shouldUpdateClientInfo() {
        String version = PackageUtils.getVersionName(context, context.getPackageName());
        // Version names compare as strings. An unset stored version never equals the current name,
        // so the first call after clear returns true.
        if (TextUtils.equals(version, prefs.getString("appVersion", null))) {
            return false;
        }
        // Storing the version before returning true means true is returned once per version
        // change.
        prefs.edit().putString("appVersion", version).commit();
        return true;
    }

    public void clearRegistration() {
        prefs.edit().remove("regId").commit();
    }

    public void clear() {
        // Removes every key alike: credentials, reg id, env type, device id and stored version. It
        // also forgets the register message in flight.
        prefs.edit().clear().commit();
        registerId = null;
    }
}
