/*
 * Receives each result or message from XMPushService as a serialized envelope in an intent,
 * through onStartCommand or handleIntent. It records what a successful result settles: the reg id,
 * alias, account and topic stamps, the accept time and the sync status. It then reports the
 * outcome one of two ways. In push mode 1 it calls the single static legacy callback. Otherwise it
 * builds a command message through CommandDispatcher. Register results also go to every registered
 * result callback.
 */
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lu.torrarix.foza.SleepyFox.CommandDispatcher;
import lu.torrarix.foza.SleepyFox.CommandRequest;
import lu.torrarix.foza.SleepyFox.CommandType;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.MessageCode;
import lu.torrarix.foza.SleepyFox.MessageSerializer;
import lu.torrarix.foza.SleepyFox.PushClient;
import lu.torrarix.foza.SleepyFox.PushConfig;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.PushStatusManager;
import lu.torrarix.foza.SleepyFox.RegisterMessage;
import lu.torrarix.foza.SleepyFox.SubscribeMessage;
import lu.torrarix.foza.SleepyFox.SyncAction;
import lu.torrarix.foza.SleepyFox.UnregisterMessage;
import lu.torrarix.foza.SleepyFox.UnsubscribeMessage;

/**
 * The app's side of the push service: it takes the results and messages that XMPushService hands
 * it, keeps what they settle (registration, stamps, sync status) and reports them to the app.
 */
public class PushMessageHandler extends Service {
    /**
     * A single slot: setting a callback replaces the one before.
     */
    public static PushManager.LegacyPushCallback legacyCallback;
    /**
     * Copy-on-write, so a callback added or cleared while onRegisterResult loops doesn't disturb
     * the loop; setResultCallback ignores a callback already held.
     */
    public static final List<PushManager.ResultCallback> resultCallbacks = new CopyOnWriteArrayList<>();

    public static void setLegacyCallback(PushManager.LegacyPushCallback callback) {
        legacyCallback = callback;
    }

    public static void setResultCallback(PushManager.ResultCallback callback) {
        if (!resultCallbacks.contains(callback)) resultCallbacks.add(callback);
    }

    public static void clearLegacyCallback() {
        legacyCallback = null;
    }

    public static void clearResultCallbacks() {
        resultCallbacks.clear();
    }

    public static void dispatchIntent(Context context, Intent intent) {
        // Only starts the service; the intent comes back through onStartCommand of whatever
        // service its component names.
        context.startService(intent);
    }

    public static void notifyCommandResult(Context context, String category, String command, long resultCode, String reason, List<String> args) {
        // Context and category are ignored, and nothing happens when no legacy callback is set.
        if (legacyCallback != null) legacyCallback.onCommandResult(command, resultCode, reason, args);
    }

    public static void notifySubscribeResult(Context context, String category, long resultCode, String reason, String topic) {
        // Always reported as a subscribe command, with succeeded true only for result code 0.
        if (legacyCallback != null) legacyCallback.onTopicResult(topic, CommandType.COMMAND_SUBSCRIBE_TOPIC.value, reason, resultCode == 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(this, intent);
        // A null intent is ignored, and START_NOT_STICKY keeps Android from recreating the service
        // to redeliver one.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void handleIntent(Context context, Intent intent) {
        // A wakeup carries no payload and is handled first; it restarts the client only when
        // PushConfig is ready.
        if ("com.xiaomi.mipush.sdk.WAKEUP".equals(intent.getAction())) {
            Logger.info("woken by " + intent.getStringExtra("waker_pkgname"));
            if (PushConfig.getInstance(context).isReady()) PushClient.getInstance(context).startService();
            return;
        }
        Object packet = MessageSerializer.deserialize(intent.getByteArrayExtra("mipush_payload"));
        // Any other object, including nothing at all, is dropped without a report.
        if (!(packet instanceof PushMessageEnvelope)) return;
        Object payload = ((PushMessageEnvelope) packet).getPayload();
        // Chooses for every branch below between the legacy callback and the command message path.
        boolean legacy = 1 == CommandDispatcher.getPushMode(context);
        if (payload instanceof RegisterMessage) {
            onRegisterResult(context, (RegisterMessage) payload, legacy);
        } else if (payload instanceof UnregisterMessage) {
            UnregisterMessage result = (UnregisterMessage) payload;
            if (legacy) {
                legacyCallback.onUnregisterResult(result.getErrorCode(), result.getReason(), result.regId);
            } else {
                report(context, CommandType.COMMAND_UNREGISTER.value, result.regId, result.getErrorCode(), result.getReason(), result.getCategory());
            }
        } else if (payload instanceof CommandRequest) {
            onCommandResult(context, (CommandRequest) payload, legacy);
        } else if (payload instanceof SubscribeMessage) {
            SubscribeMessage result = (SubscribeMessage) payload;
            // The topic is stamped only on success and before reporting, so the app already sees
            // the saved state.
            if (result.getErrorCode() == 0) PushManager.saveTopicTime(context, result.getTopic());
            if (legacy) {
                notifySubscribeResult(context, result.getCategory(), result.getErrorCode(), result.getReason(), result.getTopic());
            } else {
                report(context, CommandType.COMMAND_SUBSCRIBE_TOPIC.value, result.getTopic(), result.getErrorCode(), result.getReason(), result.getCategory());
            }
        } else if (payload instanceof UnsubscribeMessage) {
            UnsubscribeMessage result = (UnsubscribeMessage) payload;
            // Cleared only on success, and before reporting, for the same reason.
            if (result.getErrorCode() == 0) PushManager.clearTopic(context, result.getTopic());
            if (legacy) {
                legacyCallback.onTopicResult(result.getTopic(), CommandType.COMMAND_UNSUBSCRIBE_TOPIC.value, result.getReason(), result.getErrorCode() == 0);
            } else {
                report(context, CommandType.COMMAND_UNSUBSCRIBE_TOPIC.value, result.getTopic(), result.getErrorCode(), result.getReason(), result.getCategory());
            }
        } else if (payload instanceof PushRequest) {
            // Sync confirmations only update status; the app hears nothing of them.
            onSyncResult(context, (PushRequest) payload);
        } else if (payload instanceof PushMessage) {
            if (legacy) {
                legacyCallback.onMessageReceived((PushMessage) payload);
            } else {
                CommandDispatcher.sendPushMessage(context, (PushMessage) payload);
            }
        }
    }

    /** Only the answer to the register message in flight is stored. */
    public static void onRegisterResult(Context context, RegisterMessage result, boolean legacy) {
        PushConfig config = PushConfig.getInstance(context);
        // Compares with the id of the register request in flight; a result for r2 while r3 is in
        // flight is dropped. Two null ids count as equal.
        if (!TextUtils.equals(result.getId(), config.registerId)) {
            Logger.warn("drop a register result that was not asked for: " + result.getId());
            return;
        }
        // On failure the reg id is null, so the callbacks get null together with the error code.
        String regId = result.getErrorCode() == 0 ? result.regId : null;
        if (regId != null) {
            // Only on success: the registration is saved first, then the queued messages and the
            // pending tiny data are sent.
            config.saveRegistration(regId);
            PushClient.getInstance(context).sendQueuedMessages();
            SdkInitializer.init(context);
        }
        if (legacy) {
            legacyCallback.onRegisterResult(result.getErrorCode(), result.getReason(), regId);
        } else {
            report(context, CommandType.COMMAND_REGISTER.value, regId, result.getErrorCode(), result.getReason(), null);
        }
        // Result callbacks hear the register outcome in both modes, after the mode's own report.
        PushManager.PayloadResult payloadResult = new PushManager.PayloadResult();
        payloadResult.setRegId(regId);
        payloadResult.setResultCode(result.getErrorCode());
        for (PushManager.ResultCallback callback : resultCallbacks) {
            callback.onResult(payloadResult);
        }
    }

    public static void onCommandResult(Context context, CommandRequest result, boolean legacy) {
        List<String> args = result.getArgs();
        String command = result.getCommand();
        // A failed command changes no stored state but is still reported below.
        if (result.getErrorCode() == 0) {
            for (String arg : args) {
                // Each argument is stamped; set-alias with arguments [alice] saves an alias time
                // for alice only.
                if (CommandType.COMMAND_SET_ALIAS.value.equals(command)) PushManager.saveAliasTime(context, arg);
                if (CommandType.COMMAND_UNSET_ALIAS.value.equals(command)) PushManager.clearAlias(context, arg);
                if (CommandType.COMMAND_SET_ACCOUNT.value.equals(command)) PushManager.saveAccountTime(context, arg);
                if (CommandType.COMMAND_UNSET_ACCOUNT.value.equals(command)) PushManager.clearAccount(context, arg);
            }
            // Needs exactly two arguments, passed in order to saveAcceptTime; any other count
            // saves nothing.
            if (CommandType.COMMAND_SET_ACCEPT_TIME.value.equals(command) && args.size() == 2) {
                PushManager.saveAcceptTime(context, args.get(0), args.get(1));
            }
        }
        if (legacy) {
            notifyCommandResult(context, result.getCategory(), command, result.getErrorCode(), result.getReason(), args);
        } else {
            CommandDispatcher.sendCommandMessage(context, CommandDispatcher.createCommandMessage(command, args, result.getErrorCode(), result.getReason(), result.getCategory()));
        }
    }

    /** A confirmed sync under the last sync id ends "synced". */
    public static void onSyncResult(Context context, PushRequest result) {
        PushStatusManager status = PushStatusManager.getInstance(context);
        // Ignored unless it succeeded and answers the current sync id, so a late answer to an
        // older sync changes nothing.
        if (result.getErrorCode() != 0 || !TextUtils.equals(result.getId(), status.getSyncId())) return;
        List<SyncAction> actions = new ArrayList<>();
        if (MessageCode.EnablePushMessage.value.equals(result.getType())) actions.add(SyncAction.ENABLE_PUSH);
        if (MessageCode.DisablePushMessage.value.equals(result.getType())) actions.add(SyncAction.DISABLE_PUSH);
        // One third-party register update confirms all four token uploads at once.
        if (MessageCode.ThirdPartyRegUpdate.value.equals(result.getType())) {
            Collections.addAll(actions, SyncAction.UPLOAD_HUAWEI_TOKEN, SyncAction.UPLOAD_FCM_TOKEN, SyncAction.UPLOAD_COS_TOKEN, SyncAction.UPLOAD_FTOS_TOKEN);
        }
        for (SyncAction action : actions) {
            // Only actions still syncing move to synced, so a repeated confirmation has no effect.
            if ("syncing".equals(status.getStatus(action))) status.setStatus(action, "synced");
        }
    }

    public static void report(Context context, String command, String arg, long resultCode, String reason, String category) {
        List<String> args = new ArrayList<>();
        // A null argument gives an empty list, as for a failed register whose reg id is null.
        if (arg != null) args.add(arg);
        CommandDispatcher.sendCommandMessage(context, CommandDispatcher.createCommandMessage(command, args, resultCode, reason, category));
    }
}
