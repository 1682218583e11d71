/*
 * The extra keys are plain strings that both sides must spell the same way. errorCodeToString
 * names the known error codes and gives any other code as its decimal. For example, 5 gives
 * "ERROR_AUTH_FAILED" and 4 gives "4", so unknown codes still log readably.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Intent extras shared by PushClient and the push service, and the error codes' names.
 */
public class PushConstants {
    public static final String EXTRA_PACKAGE_NAME = "ext_pkg_name";
    public static final String EXTRA_TARGET_PACKAGE = "ext_target_pkg_name";
    public static final String EXTRA_NOTIFY_ID = "ext_notify_id";
    public static final String EXTRA_NOTIFY_TAG = "ext_notify_tag";
    public static final String EXTRA_NOTIFY_TYPE = "ext_notify_type";
    public static final String EXTRA_CHECKSUM = "ext_checksum";

    public static String errorCodeToString(int code) {
        switch (code) {
            case 0: return "ERROR_OK";
            case 2: return "ERROR_NETWORK_NOT_AVAILABLE";
            case 3: return "ERROR_SERVICE_DESTROY";
            case 5: return "ERROR_AUTH_FAILED";
            case 7: return "ERROR_RECEIVE_TIMEOUT";
            case 10: return "ERROR_SEND_ERROR";
            case 21: return "ERROR_RESET";
            default: return String.valueOf(code);
        }
    }
}
