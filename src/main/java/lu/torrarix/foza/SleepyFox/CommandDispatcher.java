/*
 * Builds CommandMessage results and sends them, and pushed messages, as broadcasts restricted to
 * the app's own package under "key_command" and "key_message". getPushMode gives 1 when
 * PushMessageHandler has a legacy callback set and 0 otherwise.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.CommandMessage;
import com.xiaomi.mipush.sdk.PushMessage;
import com.xiaomi.mipush.sdk.PushMessageHandler;

import java.util.List;

/**
 * Hands results and messages to the app as broadcasts to its own package (push mode 0); in push
 * mode 1 the app gave a LegacyPushCallback, which hears them instead.
 */
public class CommandDispatcher {
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    /**
     * Fills the fields directly; args is stored as the caller's list.
     */
    public static CommandMessage createCommandMessage(String command, List<String> args, long resultCode, String reason, String category) {
        CommandMessage message = new CommandMessage();
        message.command = command;
        message.commandArguments = args;
        message.resultCode = resultCode;
        message.reason = reason;
        message.category = category;
        return message;
    }

    public static void sendCommandMessage(Context context, CommandMessage message) {
        // setPackage limits delivery to receivers inside this app's package.
        context.sendBroadcast(new Intent(ACTION_COMMAND_RESULT).setPackage(context.getPackageName()).putExtra("key_command", message));
    }

    public static void sendPushMessage(Context context, PushMessage message) {
        context.sendBroadcast(new Intent(ACTION_MESSAGE_ARRIVED).setPackage(context.getPackageName()).putExtra("key_message", message));
    }

    public static int getPushMode(Context context) {
        // Depends only on the static legacyCallback, so the mode changes as soon as that is set or
        // cleared.
        return PushMessageHandler.legacyCallback != null ? 1 : 0;
    }
}
