/*
 * Carries the reg id and app token to unregister, each set by a plain setter with no checks.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Unregisters the app's reg id from the push server.
 */
public class UnregisterMessage extends PushBaseMessage<UnregisterMessage, String> {
    public String regId;
    public String appToken;

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }
}
