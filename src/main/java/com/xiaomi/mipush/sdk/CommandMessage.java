/*
 * Carries a command's outcome to the app as public fields with getters. commandArguments holds the
 * command's arguments, such as the alias or topic. PushMessageHandler treats a result code of 0 as
 * success.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * The result of a command (register, alias, account, topic, accept time) as the app receives it.
 */
public class CommandMessage implements Serializable {
    public String command;
    public List<String> commandArguments;
    public long resultCode;
    public String reason;
    public String category;

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    public String getCategory() {
        return category;
    }
}
