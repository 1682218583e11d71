/*
 * Runs on the looper it is given and acts only on what 19. For that message, arg1 is a SyncAction
 * ordinal and obj is the sync id. Any resend goes back through PushClient.sendSyncMessage.
 */
package lu.torrarix.foza.SleepyFox;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

/**
 * PushClient's main-thread handler. what 19 comes 5 s after a sync: a sync still "syncing" under
 * the same id is sent again.
 */
public class MainHandler extends Handler {
    public final PushClient client;

    public MainHandler(PushClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 19) return;
        // arg1 must be a valid ordinal, or the values() indexing throws.
        SyncAction action = SyncAction.values()[msg.arg1];
        String syncId = (String) msg.obj;
        PushStatusManager status = PushStatusManager.getInstance(client.context);
        // Both checks must hold. If the status has left "syncing", or a newer sync id has replaced
        // this one, nothing is resent.
        if (!"syncing".equals(status.getStatus(action)) || !TextUtils.equals(syncId, status.getSyncId())) return;
        Logger.info("sync " + action + " again, " + syncId);
        switch (action) {
            case ENABLE_PUSH:
            case DISABLE_PUSH:
                client.sendSyncMessage(syncId, action, true, null);
                break;
            default:
                // UPLOAD_X_TOKEN goes with the policy ASSEMBLE_PUSH_X.
                SyncPolicy policy = SyncPolicy.valueOf(action.name().replace("UPLOAD_", "ASSEMBLE_PUSH_").replace("_TOKEN", ""));
                client.sendSyncMessage(syncId, action, false, PolicyHelper.buildPolicyData(client.context, policy));
        }
    }
}
