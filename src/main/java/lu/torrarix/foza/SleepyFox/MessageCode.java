/*
 * Each constant carries the protocol string used as a PushRequest's type. That string is in value,
 * not name(); for example, CancelPushMessage carries "clear_push_message".
 */
package lu.torrarix.foza.SleepyFox;

/**
 * The type strings of notification requests.
 */
public enum MessageCode {
    EnablePushMessage("enable_push"),
    DisablePushMessage("disable_push"),
    ThirdPartyRegUpdate("3rd_party_reg_update"),
    ClientABTest("client_ab_test"),
    ClientInfoUpdate("client_info_update"),
    PullOfflineMessage("pull_offline_message"),
    APP_SLEEP("app_sleep"),
    APP_WAKEUP("app_wakeup"),
    CancelPushMessage("clear_push_message"),
    CancelPushMessageACK("clear_push_message_ack");

    public final String value;

    MessageCode(String value) {
        this.value = value;
    }
}
