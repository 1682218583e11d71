package com.xiaomi.mipush.sdk;

/**
 * The registration that initPushApp queues on the SDK's thread.
 */
public class RegisterTask implements Runnable {
    public final String appId;
    public final String appKey;
    public final String tag;
    public final PushManager.ResultCallback callback;

    public RegisterTask(String appId, String appKey, String tag, PushManager.ResultCallback callback) {
        this.appId = appId;
        this.appKey = appKey;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void run() {
        PushManager.registerPushWithCallback(PushManager.appContext, appId, appKey, null, tag, callback);
    }
}
