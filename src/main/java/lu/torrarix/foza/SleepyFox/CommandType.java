/*
 * Maps each client command to the command string that PushManager defines for it, so a command can
 * be carried and compared as text. The vdevid check has no PushManager constant, so it carries its
 * own literal string.
 */
package lu.torrarix.foza.SleepyFox;

import com.xiaomi.mipush.sdk.PushManager;

/**
 * The commands, valued by PushManager's command strings.
 */
public enum CommandType {
    COMMAND_REGISTER(PushManager.REGISTER_CMD),
    COMMAND_UNREGISTER(PushManager.UNREGISTER_CMD),
    COMMAND_SET_ALIAS(PushManager.SET_ALIAS_CMD),
    COMMAND_UNSET_ALIAS(PushManager.UNSET_ALIAS_CMD),
    COMMAND_SET_ACCOUNT(PushManager.SET_ACCOUNT_CMD),
    COMMAND_UNSET_ACCOUNT(PushManager.UNSET_ACCOUNT_CMD),
    COMMAND_SUBSCRIBE_TOPIC(PushManager.SUBSCRIBE_TOPIC_CMD),
    COMMAND_UNSUBSCRIBE_TOPIC(PushManager.UNSUBSCRIBE_TOPIC_CMD),
    COMMAND_SET_ACCEPT_TIME(PushManager.ACCEPT_TIME_CMD),
    COMMAND_CHK_VDEVID("check-vdevid");

    public final String value;

    CommandType(String value) {
        this.value = value;
    }
}
