/*
 * Holds a registration request as public fields, each filled by a plain setter that does no
 * checks. The fields cover the app token, security token, app and SDK versions, reason, meta info,
 * device info and background state. Tests read the fields directly, for example metaInfo and
 * registerReason. regId has no setter here.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Registers an app with the push server; the server's answer carries the reg id.
 */
public class RegisterMessage extends PushBaseMessage<RegisterMessage, String> {
    public String appToken;
    public String securityToken;
    public String appVersion;
    public int appVersionCode;
    public String sdkVersion;
    public int sdkVersionCode;
    public RegisterReason registerReason;
    public String metaInfo;
    public String deviceInfo;
    /**
     * Stays -1 unless setBackgroundState is called.
     */
    public int backgroundState = -1;
    public String regId;

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSdkVersionCode(int sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    /**
     * The setter's name differs from its field: it fills registerReason, which the re-register
     * test reads back as RegIdExpired.
     */
    public void setReason(RegisterReason reason) {
        this.registerReason = reason;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setBackgroundState(int backgroundState) {
        this.backgroundState = backgroundState;
    }
}
