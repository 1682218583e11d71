/*
 * Sends requests from this app to a push service by building service Intents and delivering them
 * by starting or binding to the service. getServiceIntent picks the target: the xmsf package's
 * service on the China channel (unless this app is xmsf), otherwise this app's own XMPushService
 * component, enabling or disabling that local component as a side effect. Message payloads are
 * serialized envelopes carried in the "mipush_payload" extra. sendIntent chooses binding or
 * starting from the stored boot mode and canBindService. Messages built before PushConfig is
 * initialized wait in the static pendingMessages list until sendQueuedMessages runs, and Intents
 * arriving while a bind is pending wait in messageCache.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 推送客户端主类，负责管理推送服务的初始化、消息发送、服务绑定等核心功能。
 * 通过 getInstance() 获取单例实例。
 */
public class PushClient {

    /**
     * Created lazily by getInstance under the class lock; the constructor is public as well, so
     * callers that use new get separate objects that share the static fields.
     */
    public static PushClient instance = null;

    public Context context;
    /**
     * Starts as null and is sent as the "mipush_session" extra with every registration request.
     */
    public String session;
    /**
     * Main-looper handler; sendSyncMessage posts a what=19 message to it 5000 ms after each sync
     * request.
     */
    public Handler handler = null;

    /** 是否支持 Xmsf（小米推送服务框架） */
    public boolean isXmsfSupported = false;
    /** 是否可以绑定到推送服务 */
    public static boolean canBindService = false;
    /** 消息缓存列表，在绑定服务期间缓存消息 */
    public List<Message> messageCache = new ArrayList<>();
    /** 是否正在绑定服务 */
    public boolean isBinding = false;
    /** 待发送的注册 Intent */
    public Intent pendingRegisterIntent = null;
    /** MIUI 通知开关状态 */
    public Integer miuiSwitch = null;
    /** 用于与推送服务通信的 Messenger */
    public Messenger messenger;

    /**
     * 静态内部类：内存中等待发送的消息队列。
     * 用于缓存在 PushConfig 初始化前产生的消息。
     */
    public static class QueuedMessage<T extends PushBaseMessage<T, ?>> {
        /**
         * These hold the three enqueueMessage arguments, replayed later by sendQueuedMessages with
         * enqueue=false and cacheFlag=true.
         */
        public T payload;
        public MessageType type;
        public boolean useCache;
    }

    /** 待发送消息队列，最多缓存 10 条 */
    public static final ArrayList<QueuedMessage> pendingMessages = new ArrayList<>();

    /**
     * 获取 PushClient 单例实例。
     * 通过同步方法保证线程安全。
     *
     * @param context 应用上下文
     * @return PushClient 单例实例
     */
    public static synchronized PushClient getInstance(Context context){
        // Only the first call's context is used; later calls return the same object whatever
        // context they pass.
        if (instance == null){
            instance = new PushClient(context);
        }
        return instance;
    }

    /**
     * 构造方法。
     * 初始化上下文、检查小米推送服务支持情况，并尝试启动推送服务。
     *
     * @param context 应用上下文
     */
    public PushClient(Context context){
        // Keeps the application context so the long-lived singleton does not hold a shorter-lived
        // Activity or Service context.
        this.context = context.getApplicationContext();
        this.session = null;
        // Order matters: isNewXmsfVersion calls isChinaChannel, which reads isXmsfSupported, so
        // that flag must be set first.
        isXmsfSupported = isXmsfVersionSupported();
        // Static, so every construction overwrites the value seen by all instances.
        canBindService = isNewXmsfVersion();
        handler = new MainHandler(this, Looper.getMainLooper());
        // InitTask is scheduled only in the main process, but the start Intent below is sent from
        // every process.
        if (SystemUtils.isMainProcess(context)){
            JobExecutor.getInstance(context).execute(new InitTask(this));
        }
        Intent startIntent = getStartIntent();
        if (startIntent != null){
            startServiceSafely(startIntent);
        }
    }

    /**
     * 获取推送服务类名。
     * 根据小米推送服务版本返回对应的 Service 类名。
     *
     * @return 完整的 Service 类名
     */
    public final String getPushServiceName() {
        // The initial true is always overwritten: versionCode 106 or higher gives the first class
        // name, while 105, a null PackageInfo or a lookup exception gives the second.
        boolean isNewVersion = true;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.xiaomi.xmsf", PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.versionCode >= 106) {
                isNewVersion = true;
            } else {
                isNewVersion = false;
            }
        } catch (Exception e) {
            isNewVersion = false;
        }
        return isNewVersion ? "com.xiaomi.push.service.XMPushService" : "com.xiaomi.xmsf.push.service.XMPushService";
    }

    /**
     * 获取服务启动模式。
     * 从共享偏好中读取当前服务的启动模式。
     *
     * @return 服务启动模式值
     */
    public final synchronized int getServiceBootMode(){
        SharedPreferences prefs = context.getSharedPreferences("mipush_extra", Context.MODE_PRIVATE);
        // Returns -1 when no mode has been stored yet; sendIntent compares its chosen mode with
        // this and calls updateBootMode when they differ.
        return prefs.getInt("service_boot_mode", -1);
    }

    /**
     * 获取启动推送服务的 Intent。
     * 根据渠道和包名判断使用哪个通道启动服务。
     *
     * @return 推送服务 Intent
     */
    public final Intent getServiceIntent(){
        // Both branches change the enabled state of the local XMPushService component, so each
        // call may touch PackageManager.
        return isChinaChannel() && !"com.xiaomi.xmsf".equals(context.getPackageName()) ? getMiuiChannelIntent() : getOwnChannelIntent();
    }

    /**
     * 构建消息对象，用于与服务通信。
     *
     * @param intent 服务 Intent
     * @return Message 对象
     */
    public final Message buildMessage(Intent intent){
        Message message = Message.obtain();
        // what=17 with the Intent in obj is the form in which bindAndSend queues or sends an
        // Intent over the Messenger.
        message.what = 17;
        message.obj = intent;
        return message;
    }

    /**
     * 启动推送服务。
     */
    public void startService(){
        // Goes straight to startServiceSafely, so the stored bind/start boot mode is not
        // consulted.
        startServiceSafely(getServiceIntent());
    }

    /**
     * 发送第三方消息。
     * 向推送服务发送第三方级别和描述信息。
     *
     * @param level 消息级别
     * @param description 消息描述
     */
    public void sendThirdPartyMessage(int level, String description){
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.thirdparty");
        intent.putExtra("com.xiaomi.mipush.thirdparty_LEVEL", level);
        intent.putExtra("com.xiaomi.mipush.thirdparty_DESC", description);
        // Like sendTinyData, this bypasses sendIntent and its boot-mode choice.
        startServiceSafely(intent);
    }

    /**
     * 清除通知。
     * 清除指定 ID 的通知。
     *
     * @param notifyId 通知 ID
     */
    public void clearNotification(int notifyId){
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.CLEAR_NOTIFICATION");
        intent.putExtra(PushConstants.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(PushConstants.EXTRA_NOTIFY_ID, notifyId);
        sendIntent(intent);
    }

    /**
     * 发送已填充的 Intent。
     * 用服务 Intent 的组件和包名填充该 Intent 后发送。
     *
     * @param intent 已填充数据的 Intent
     */
    public void sendFilledIntent(Intent intent){
        // Forces the service Intent's component and package onto the caller's Intent, so it
        // reaches the same service target as every other request.
        intent.fillIn(getServiceIntent(), Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
        sendIntent(intent);
    }

    /**
     * 根据标签清除通知。
     *
     * @param packageName 应用包名
     * @param tag 通知标签
     */
    public void clearNotificationByTag(String packageName, String tag){
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.CLEAR_NOTIFICATION");
        intent.putExtra(PushConstants.EXTRA_PACKAGE_NAME, context.getPackageName());
        // EXTRA_PACKAGE_NAME names this app, while EXTRA_TARGET_PACKAGE carries the packageName
        // argument whose notifications are cleared.
        intent.putExtra(PushConstants.EXTRA_TARGET_PACKAGE, packageName);
        intent.putExtra(PushConstants.EXTRA_NOTIFY_TAG, tag);
        sendIntent(intent);
    }

    /**
     * 发送同步消息。
     * 发送启用/禁用推送或第三方 token 上传等同步消息。
     *
     * @param messageId 消息ID，为空时生成新的ID
     * @param syncAction 同步操作类型
     * @param noUserId 是否同时通过 Intent 直接发送第二份请求
     * @param policyData 策略数据
     */
    public final void sendSyncMessage(String messageId, SyncAction syncAction, boolean noUserId, HashMap<String, String> policyData){
        // Returns silently when the config is invalid or the network is down; in that case no
        // request is queued and no timeout message is posted.
        if (!PushConfig.getInstance(context).isValid() || !NetworkUtils.isNetworkAvailable(context)) return;
        PushRequest request = new PushRequest();
        request.setRequireAck(true);
        Intent intent = getServiceIntent();
        PushRequest noUserIdRequest = null;
        // A null or empty id gets a fresh one that is also stored as the sync id under the
        // PushStatusManager class lock; a supplied id is not stored.
        if (TextUtils.isEmpty(messageId)){
            messageId = MessageIdGenerator.nextId();
            request.setId(messageId);
            // The direct-intent copy shares the same id as the queued request; it is sent only with noUserId.
            noUserIdRequest = new PushRequest(messageId, true);
            synchronized (PushStatusManager.class){
                PushStatusManager.getInstance(context).setSyncId(messageId);
            }
        } else {
            request.setId(messageId);
            noUserIdRequest = new PushRequest(messageId, true);
        }
        // The direct-intent request and the Intent action are set only for ENABLE_PUSH and
        // DISABLE_PUSH; the only caller here that passes noUserId=true is setPushEnabledForAlias,
        // which uses just those two actions.
        switch (syncAction){
            case ENABLE_PUSH:
                request.setType(MessageCode.EnablePushMessage.value);
                noUserIdRequest.setType(MessageCode.EnablePushMessage.value);
                if (policyData != null){
                    request.setExtra(policyData);
                    noUserIdRequest.setExtra(policyData);
                }
                intent.setAction("com.xiaomi.mipush.ENABLE_PUSH_MESSAGE");
                break;
            case DISABLE_PUSH:
                request.setType(MessageCode.DisablePushMessage.value);
                noUserIdRequest.setType(MessageCode.DisablePushMessage.value);
                if (policyData != null){
                    request.setExtra(policyData);
                    noUserIdRequest.setExtra(policyData);
                }
                intent.setAction("com.xiaomi.mipush.DISABLE_PUSH_MESSAGE");
                break;
            case UPLOAD_COS_TOKEN:
            case UPLOAD_FCM_TOKEN:
            case UPLOAD_FTOS_TOKEN:
            case UPLOAD_HUAWEI_TOKEN:
                request.setType(MessageCode.ThirdPartyRegUpdate.value);
                if (policyData != null) request.setExtra(policyData);
                break;
        }
        Logger.debug("type:" + syncAction + ", " + messageId);
        request.setAppId(PushConfig.getInstance(context).getAppId());
        request.setPackageName(context.getPackageName());
        MessageType msgType = MessageType.Notification;
        // With useCache false and enqueue true down the chain, this request is held in
        // pendingMessages if PushConfig is not yet initialized.
        sendMessageDefault(request, msgType, false, null);
        // The second copy goes out at once as a serialized envelope with MESSAGE_CACHE true plus
        // app id and token; its send is reported with the payload byte count, and a null
        // serialization skips it.
        if (noUserId){
            noUserIdRequest.setAppId(PushConfig.getInstance(context).getAppId());
            noUserIdRequest.setPackageName(context.getPackageName());
            PushMessageEnvelope envelope = MessageFactory.buildEnvelope(context, noUserIdRequest, msgType, false, context.getPackageName(), PushConfig.getInstance(context).getAppId());
            byte[] bytes = MessageSerializer.serialize(envelope);
            if (bytes != null){
                StatisticsReporter.reportSend(context.getPackageName(), context, noUserIdRequest, msgType, bytes.length);
                intent.putExtra("mipush_payload", bytes);
                intent.putExtra("com.xiaomi.mipush.MESSAGE_CACHE", true);
                intent.putExtra("mipush_app_id", PushConfig.getInstance(context).getAppId());
                intent.putExtra("mipush_app_token", PushConfig.getInstance(context).getAppToken());
                sendIntent(intent);
            }
        }
        // Posted whether or not the direct copy was sent; the handler receives the action's
        // ordinal in arg1 and the message id in obj 5000 ms later.
        Message handlerMsg = Message.obtain();
        handlerMsg.what = 19;
        handlerMsg.arg1 = syncAction.ordinal();
        handlerMsg.obj = messageId;
        handler.sendMessageDelayed(handlerMsg, 5000);

    }

    /**
     * 发送同步策略。
     * 根据策略发送同步消息。
     *
     * @param messageId 消息ID
     * @param syncAction 同步操作类型
     * @param syncPolicy 同步策略
     */
    public final void syncPolicy(String messageId, SyncAction syncAction, SyncPolicy syncPolicy){
        // The status is set to "syncing" even if sendSyncMessage then returns early;
        // noUserId=false means only the queued request is sent.
        PushStatusManager.getInstance(context).setStatus(syncAction, "syncing");
        sendSyncMessage(messageId, syncAction, false, PolicyHelper.buildPolicyData(context, syncPolicy));
    }

    /**
     * 将消息加入队列（泛型版本）。
     * 在 PushConfig 初始化完成后再发送。
     *
     * @param message 待发送的消息
     * @param type 消息类型
     * @param useCache 是否使用缓存
     * @param <T> 消息类型泛型
     */
    public <T extends PushBaseMessage<T, ?>> void enqueueMessage(T message,  MessageType type, boolean useCache){
        QueuedMessage queuedMessage = new QueuedMessage();
        queuedMessage.payload = message;
        queuedMessage.type = type;
        queuedMessage.useCache = useCache;
        // Keeps at most 10 entries: the 11th add removes index 0, so 12 enqueues leave entries 3
        // to 12.
        synchronized (pendingMessages){
            pendingMessages.add(queuedMessage);
            if (pendingMessages.size() > 10){
                pendingMessages.remove(0);
            }
        }
    }

    /**
     * 发送注册消息。
     * 发送推送服务的注册请求；网络不可用或 MIUI 开关关闭时暂存待发。
     *
     * @param message 注册消息
     * @param envChanged 是否切换了环境
     */
    public final void sendRegister(RegisterMessage message, boolean envChanged){
        StatsManager.getInstance(context.getApplicationContext()).reportEvent(context.getPackageName(), "E100003", message.getId(), 6001, null);
        // Clearing first means a later send or park replaces any earlier parked registration, so
        // at most one is kept.
        pendingRegisterIntent = null;
        PushConfig.getInstance(context).registerId = message.getId();
        Intent intent = getServiceIntent();
        PushMessageEnvelope envelope = MessageFactory.buildSimpleEnvelope(context, message, MessageType.Registration);
        byte[] bytes = MessageSerializer.serialize(envelope);
        if (bytes == null){
            Logger.warn("register fail, because msgBytes is null.");
            return;
        }
        intent.setAction("com.xiaomi.mipush.REGISTER_APP");
        intent.putExtra("mipush_app_id", PushConfig.getInstance(context).getAppId());
        intent.putExtra("mipush_payload", bytes);
        intent.putExtra("mipush_session", this.session);
        intent.putExtra("mipush_env_chanage", envChanged);
        intent.putExtra("mipush_env_type", PushConfig.getInstance(context).getEnvType());
        // With no network or the MIUI switch off, the Intent is parked for sendPendingRegister
        // instead of sent.
        if (NetworkUtils.isNetworkAvailable(context) && checkMiuiSwitch()){
            sendIntent(intent);
        } else {
            pendingRegisterIntent = intent;
        }
    }

    /**
     * 发送 TinyData 消息。
     * 通过推送服务发送 TinyData。
     *
     * @param message TinyData 消息
     */
    public final void sendTinyData(TinyData message){
        Intent intent = getServiceIntent();
        // TinyData is serialized directly, without a message envelope, and started via
        // startServiceSafely regardless of boot mode.
        byte[] bytes = MessageSerializer.serialize(message);
        if (bytes == null){
            Logger.warn("send TinyData failed, because tinyDataBytes is null.");
            return;
        }
        intent.setAction("com.xiaomi.mipush.SEND_TINYDATA");
        intent.putExtra("mipush_payload", bytes);
        startServiceSafely(intent);
    }

    /**
     * 发送注销消息。
     * 发送推送服务的注销请求。
     *
     * @param message 注销消息
     */
    public final void sendUnregister(UnregisterMessage message){
        // Serialization happens before the Intent is built, so a null payload sends nothing.
        PushMessageEnvelope envelope = MessageFactory.buildSimpleEnvelope(context, message, MessageType.UnRegistration);
        byte[] bytes = MessageSerializer.serialize(envelope);
        if (bytes == null){
            Logger.warn("unregister fail, because msgBytes is null.");
            return;
        }
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.UNREGISTER_APP");
        intent.putExtra("mipush_app_id", PushConfig.getInstance(context).getAppId());
        intent.putExtra("mipush_payload", bytes);
        sendIntent(intent);
    }

    /**
     * 发送消息（带回调）。
     * 非注册类型的消息使用缓存。
     *
     * @param message 待发送的消息
     * @param type 消息类型
     * @param callback 发送结果回调
     * @param <T> 消息类型泛型
     */
    public final <T extends PushBaseMessage<T, ?>> void sendMessage(T message, MessageType type, MessageCallback callback){
        // useCache is true for every type except Registration.
        sendMessageDefault(message, type, !type.equals(MessageType.Registration), callback);
    }

    /**
     * 发送消息（可入队列）。
     * 未初始化时入队列，可指定是否带缓存标记。
     *
     * @param message 待发送的消息
     * @param type 消息类型
     * @param useCache 是否使用缓存
     * @param callback 发送结果回调
     * @param cacheFlag 是否带 MESSAGE_CACHE 标记
     * @param <T> 消息类型泛型
     */
    public final <T extends PushBaseMessage<T, ?>> void sendMessageQueued(T message, MessageType type, boolean useCache, MessageCallback callback, boolean cacheFlag){
        // Always passes enqueue=true, so messages sent before initialization are queued, not
        // dropped.
        sendMessageInternal(message, type, useCache, true, callback, cacheFlag);
    }

    /**
     * 发送消息（默认全局队列）。
     * 未初始化时将消息放入全局队列等待发送。
     *
     * @param message 待发送的消息
     * @param type 消息类型
     * @param useCache 是否使用缓存
     * @param callback 发送结果回调
     * @param <T> 消息类型泛型
     */
    public final <T extends PushBaseMessage<T, ?>> void sendMessageDefault(T message, MessageType type, boolean useCache, MessageCallback callback){
        // Always uses enqueue=true and cacheFlag=true.
        sendMessageInternal(message, type, useCache, true, callback, true);
    }

    /**
     * 内部发送消息方法。
     * 使用当前包名和应用ID发送消息。
     *
     * @param message 待发送的消息
     * @param type 消息类型
     * @param useCache 是否使用缓存
     * @param enqueue 是否入队列
     * @param callback 发送结果回调
     * @param cacheFlag 是否带 MESSAGE_CACHE 标记
     * @param <T> 消息类型泛型
     */
    public final <T extends PushBaseMessage<T, ?>> void sendMessageInternal(T message, MessageType type, boolean useCache, boolean enqueue, MessageCallback callback, boolean cacheFlag){
        // Fills in this app's package name and the configured app id, then continues through
        // sendMessageWithDefaults to sendMessageFull.
        sendMessageWithDefaults(message, type, useCache, enqueue, callback, cacheFlag, context.getPackageName(), PushConfig.getInstance(context).getAppId());
    }

    /**
     * 发送消息（完整参数版本）。
     * 将消息对象序列化为字节数组并发送给推送服务。
     *
     * @param message 待发送的消息对象
     * @param type 消息类型
     * @param useCache 是否使用缓存
     * @param enqueue 未初始化时是否入队列
     * @param callback 发送结果回调
     * @param cacheFlag 是否带 MESSAGE_CACHE 标记
     * @param packageName 发送方包名
     * @param appId 应用ID
     * @param useFactory 是否使用 buildEnvelope 构造消息
     * @param <T> 消息类型泛型
     */
    public final <T extends PushBaseMessage<T, ?>> void sendMessageFull(T message, MessageType type, boolean useCache, boolean enqueue, MessageCallback callback, boolean cacheFlag, String packageName, String appId, boolean useFactory){
        // Before initialization the message is either queued (enqueue) or dropped with a warning;
        // nothing is serialized in either case.
        if (!PushConfig.getInstance(context).isInitialized()){
            if (enqueue){
                enqueueMessage(message, type, useCache);
            } else {
                Logger.warn("drop the message before initialization.");
            }
            return;
        }
        PushMessageEnvelope envelope;
        if (useFactory){
            envelope = MessageFactory.buildEnvelope(context, message, type, useCache, packageName, appId);
        } else {
            envelope = MessageFactory.buildRawEnvelope(context, message, type, useCache, packageName, appId);
        }
        // The callback is attached to the envelope before serialization, so it is part of what
        // goes into the payload bytes.
        if (callback != null) envelope.setCallback(callback);
        byte[] bytes = MessageSerializer.serialize(envelope);
        if (bytes == null){
            Logger.warn("send message fail, because msgBytes is null.");
            return;
        }
        StatisticsReporter.reportSend(context.getPackageName(), context, message, type, bytes.length);
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.SEND_MESSAGE");
        intent.putExtra("mipush_payload", bytes);
        // The MESSAGE_CACHE extra mirrors the cacheFlag argument.
        intent.putExtra("com.xiaomi.mipush.MESSAGE_CACHE", cacheFlag);
        sendIntent(intent);
    }

    /**
     * 内部发送消息完整实现。
     * 使用 buildEnvelope 构造消息并发送。
     *
     * @param message 待发送的消息对象
     * @param type 消息类型
     * @param useCache 是否使用缓存
     * @param enqueue 是否入队列
     * @param callback 发送结果回调
     * @param cacheFlag 是否带 MESSAGE_CACHE 标记
     * @param packageName 发送方包名
     * @param appId 应用ID
     * @param <T> 消息类型泛型
     */
    public final <T extends PushBaseMessage<T, ?>> void sendMessageWithDefaults(T message, MessageType type, boolean useCache, boolean enqueue, MessageCallback callback, boolean cacheFlag, String packageName, String appId){
        // Fixes useFactory to true, so this path always builds the envelope with buildEnvelope.
        sendMessageFull(message, type, useCache, enqueue, callback, cacheFlag, packageName, appId, true);
    }

    /**
     * 同步推送开关状态（默认别名）。
     *
     * @param enabled 为 true 时同步启用推送，否则同步禁用推送
     */
    public final void setPushEnabled(boolean enabled){
        setPushEnabledForAlias(enabled, null);
    }

    /**
     * 同步推送开关状态（指定别名）。
     * 发送同步消息通知推送服务禁用或启用推送。
     *
     * @param enabled 为 true 时同步启用推送，否则同步禁用推送
     * @param messageId 消息ID
     */
    public final void setPushEnabledForAlias(boolean enabled, String messageId){
        SyncAction syncAction;
        if (!enabled){
            // false maps to DISABLE_PUSH and true to ENABLE_PUSH.
            syncAction = SyncAction.DISABLE_PUSH;
            PushStatusManager.getInstance(context).setStatus(syncAction, "syncing");
            PushStatusManager.getInstance(context).setStatus(SyncAction.ENABLE_PUSH, "");
        } else {
            syncAction = SyncAction.ENABLE_PUSH;
            PushStatusManager.getInstance(context).setStatus(syncAction, "syncing");
            PushStatusManager.getInstance(context).setStatus(SyncAction.DISABLE_PUSH, "");
        }
        // noUserId=true sends both the queued request and the direct-intent copy.
        sendSyncMessage(messageId, syncAction, true, null);
    }

    /**
     * 设置服务启动模式。
     * 将启动模式保存到共享偏好中。
     *
     * @param mode 启动模式
     */
    public final synchronized void setServiceBootMode(int mode){
        SharedPreferences prefs = this.context.getSharedPreferences("mipush_extra", Context.MODE_PRIVATE);
        // commit writes synchronously; the method shares the instance lock with
        // getServiceBootMode.
        prefs.edit().putInt("service_boot_mode", mode).commit();
    }

    /**
     * 获取启动推送服务的 Intent（创建时使用）。
     * xmsf 自身使用自身通道，其它应用按渠道选择。
     *
     * @return 推送服务 Intent
     */
    public final Intent getStartIntent(){
        // For apps other than xmsf this is the same China-channel choice as getChannelIntent; xmsf
        // itself always uses its own service component.
        if (!"com.xiaomi.xmsf".equals(this.context.getPackageName())){
            return getChannelIntent();
        }
        Logger.info("pushChannel xmsf create own channel");
        return getOwnChannelIntent();
    }

    /**
     * 判断是否为小米推送中国区域。
     *
     * @return true 表示是中国区域
     */
    public boolean isChinaChannel(){
        // True only when xmsf version 105 or higher is installed and the configured environment is
        // PRODUCTION.
        return (this.isXmsfSupported && EnvironmentHelper.PRODUCTION == PushConfig.getInstance(context).getEnvType());
    }

    /**
     * 更新启动模式。
     * 保存新的启动模式并发送模式变更消息。
     *
     * @param bootMode 新的启动模式
     * @return 是否更新了启动模式
     */
    public boolean updateBootMode(int bootMode) {
        boolean bootModeChanged = false;
        // With an invalid config nothing is stored and false is returned, so sendIntent will try
        // again on its next call.
        if (PushConfig.getInstance(this.context).isValid()){
            bootModeChanged = true;
            setServiceBootMode(bootMode);
            PushRequest request = new PushRequest();
            request.setId(MessageIdGenerator.nextId());
            request.setAppId(PushConfig.getInstance(context).getAppId());
            request.setPackageName(context.getPackageName());
            request.setType(MessageCode.ClientABTest.value);
            // The mode travels as a decimal string, e.g. boot mode 2 becomes "2".
            request.extra = new HashMap<>();
            request.extra.put("boot_mode", "" + bootMode);
            // Goes through the queuing path, so before initialization this notice waits in
            // pendingMessages.
            getInstance(context).sendMessageDefault(request, MessageType.Notification, false, null);
        }
        return bootModeChanged;
    }

    /**
     * 发送禁用推送 Intent。
     * 向推送服务发送禁用推送的消息。
     */
    public final void sendDisablePush(){
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.DISABLE_PUSH");
        sendIntent(intent);
    }

    /**
     * 设置通知类型。
     * 设置新的通知类型，并生成校验值。
     *
     * @param notifyType 通知类型
     */
    public void setNotificationType(int notifyType){
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.SET_NOTIFICATION_TYPE");
        intent.putExtra(PushConstants.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(PushConstants.EXTRA_NOTIFY_TYPE, notifyType);
        // The checksum hashes the package name joined with the type, e.g. package "a.b" and type 2
        // hash "a.b2".
        intent.putExtra(PushConstants.EXTRA_CHECKSUM, StringHelper.hash(context.getPackageName() + notifyType));
        sendIntent(intent);
    }

    /**
     * 检查 MIUI 开关状态。
     * 首次读取开关值为 0 时注册监听，开关值为 0 时返回 false。
     *
     * @return true 表示开关已开启或无需检查
     */
    public boolean checkMiuiSwitch(){
        boolean isEnabled = true;
        // Only China-channel apps whose package mentions miui or xiaomi, or that are system apps,
        // are checked; all others get true.
        if (isChinaChannel() && isMiuiOrXiaomiApp()){
            // The switch is read once and cached; an observer is registered only when that first
            // read is 0, and later calls use the cached value.
            if (miuiSwitch == null && (miuiSwitch = MiuiSettings.getInstance(context).getSwitchValue()) == 0){
                ContentObserver observer = new MiuiSwitchObserver(this, new Handler(Looper.getMainLooper()));
                context.getContentResolver().registerContentObserver(MiuiSettings.getInstance(context).getSwitchUri(), false, observer);
            }
            // Unboxes the cached Integer; any nonzero value counts as enabled.
            if (miuiSwitch == 0){
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * 安全启动服务。
     * Android 8.0 及以上且不允许直接启动时改为绑定服务发送，异常只记录日志。
     *
     * @param intent 服务 Intent
     */
    public final void startServiceSafely(final Intent intent) {
        try {
            // On Android 8.0 and later, when background starts are disallowed, the Intent goes
            // through bindAndSend; any exception is only logged and the caller is not told.
            if (!SystemUtils.isBackgroundStartAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                bindAndSend(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * 获取渠道启动 Intent。
     * 根据渠道来选择使用 MIUI 通道还是自身通道启动服务。
     *
     * @return 推送服务 Intent
     */
    public final Intent getChannelIntent(){
        if (isChinaChannel()){
            Logger.info("pushChannel app start miui china channel");
            return getMiuiChannelIntent();
        }
        Logger.info("pushChannel app start  own channel");
        return getOwnChannelIntent();
    }

    /**
     * 发送待发送的注册消息。
     * 发送等待发送的注册 Intent。
     */
    public void sendPendingRegister(){
        if (this.pendingRegisterIntent != null){
            // Sent before clearing, so the same parked Intent is sent only once.
            sendIntent(this.pendingRegisterIntent);
            pendingRegisterIntent = null;
        }
    }

    /**
     * 发送队列中的消息。
     * 将缓存在队列中的消息依次发送，非主线程时每条间隔 100 毫秒。
     */
    public void sendQueuedMessages(){
        synchronized (pendingMessages){
            // The list lock is held for the whole loop, including sleeps, so enqueueMessage calls
            // wait until the flush ends.
            boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
            Iterator<QueuedMessage> iterator = pendingMessages.iterator();
            while (iterator.hasNext()){
                QueuedMessage message = iterator.next();
                // enqueue=false: if the config is still not initialized, each message is dropped
                // with a warning, and the list is cleared anyway.
                sendMessageInternal(message.payload, message.type, message.useCache, false, null, true);
                // Sleeping is skipped on the main thread so the UI thread is not blocked; an
                // interrupted sleep is ignored and the loop continues.
                if (!isMainThread){
                    try{
                        Thread.sleep(100L);
                    }catch (InterruptedException e){
                    }
                }
            }
            pendingMessages.clear();
        }
    }

    /**
     * 检查 xmsf 版本是否支持。
     *
     * @return true 表示版本支持
     */
    public final boolean isXmsfVersionSupported(){
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.xiaomi.xmsf", PackageManager.GET_SERVICES);
            if (packageInfo == null) return false;
            // Version 105 or higher passes; a missing package throws and yields false.
            return packageInfo.versionCode >= 105;
        }catch (Throwable e){
            return false;
        }
    }

    /**
     * 发送 Intent（带启动模式管理）。
     * 根据启动模式决定是直接启动服务还是通过绑定发送。
     *
     * @param intent 待发送的 Intent
     */
    public final void sendIntent(Intent intent){
        BootModeManager manager = BootModeManager.getInstance(context);
        // Defaults to START when no mode is configured; BIND is used only when configured and
        // canBindService is true, e.g. configured BIND with canBindService false falls back to
        // START.
        int mode = manager.getInt(ConfigKey.ServiceBootMode.getValue(), ServiceBootAction.START.getValue());
        boolean shouldBind = mode == ServiceBootAction.BIND.getValue() && canBindService;
        int newBootMode = shouldBind ? ServiceBootAction.BIND.getValue() : ServiceBootAction.START.getValue();
        // The stored mode is brought in line before sending, which also notifies the service via
        // updateBootMode.
        if (newBootMode != getServiceBootMode()){
            updateBootMode(newBootMode);
        }
        if (shouldBind) {
            bindAndSend(intent);
        } else {
            startServiceSafely(intent);
        }
    }

    /**
     * 获取 MIUI 渠道 Intent。
     * 设置 xmsf 的包名和类名，并禁用本地服务。
     *
     * @return MIUI 渠道的 Intent
     */
    public final Intent getMiuiChannelIntent(){
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        // Targets xmsf by both package and class name, with the class chosen by xmsf's version.
        intent.setPackage("com.xiaomi.xmsf");
        intent.setClassName("com.xiaomi.xmsf", getPushServiceName());
        intent.putExtra("mipush_app_package", packageName);
        // Every call disables this app's local push service component so only the xmsf service
        // handles requests.
        disableService();
        return intent;
    }

    /**
     * 绑定服务并发送消息。
     * 如果正在绑定，将消息缓存（最多 50 条）；未连接时建立绑定连接。
     *
     * @param intent 待发送的 Intent
     */
    public final synchronized void bindAndSend(Intent intent) {
        // While a bind is pending, Intents are queued as messages; at 50 entries the oldest is
        // dropped before adding.
        if (isBinding) {
            Message msg = buildMessage(intent);
            if (messageCache.size() >= 50) {
                messageCache.remove(0);
            }
            messageCache.add(msg);
            return;
        }
        if (messenger == null) {
            // The cache is cleared before adding the triggering Intent, so it is first in line for
            // the new connection; this method only sends directly once messenger is non-null.
            context.bindService(intent, new PushServiceConnection(this), Context.BIND_AUTO_CREATE);
            isBinding = true;
            messageCache.clear();
            Message msg = buildMessage(intent);
            messageCache.add(msg);
        } else {
            Message msg = buildMessage(intent);
            try {
                // On RemoteException this message is lost and both fields are reset, so the next
                // call starts a fresh bind.
                messenger.send(msg);
            } catch (RemoteException e) {
                messenger = null;
                isBinding = false;
            }
        }
    }

    /**
     * 获取自身渠道 Intent。
     * 启用本地服务并指向自身的推送服务组件。
     *
     * @return 自身渠道的 Intent
     */
    public final Intent getOwnChannelIntent(){
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        // Enables the local component first, since getMiuiChannelIntent may have disabled it.
        enableService();
        intent.setComponent(new ComponentName(context, "com.xiaomi.push.service.XMPushService"));
        intent.putExtra("mipush_app_package", packageName);
        return intent;
    }

    /**
     * 为应用设置通知类型。
     * 使用包名的哈希值作为校验值。
     */
    public void setNotificationTypeForApp(){
        Intent intent = getServiceIntent();
        intent.setAction("com.xiaomi.mipush.SET_NOTIFICATION_TYPE");
        intent.putExtra(PushConstants.EXTRA_PACKAGE_NAME, context.getPackageName());
        // Unlike setNotificationType, no type extra is sent and the checksum covers the package
        // name alone.
        intent.putExtra(PushConstants.EXTRA_CHECKSUM, StringHelper.hash(context.getPackageName()));
        sendIntent(intent);
    }

    /**
     * 判断是否为 MIUI 或小米应用。
     * 根据包名或系统应用标志来判定。
     *
     * @return true 表示是 MIUI 或小米应用
     */
    public final boolean isMiuiOrXiaomiApp(){
        String packageName = context.getPackageName();
        // Substring match, so any package name containing "miui" or "xiaomi" qualifies, as does
        // any app flagged as a system app.
        return (packageName.contains("miui") || packageName.contains("xiaomi") || ((this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0));
    }

    /**
     * 启用推送服务。
     * 设置服务组件为启用状态。
     */
    public final void enableService(){
        try{
            PackageManager packageManager = context.getPackageManager();
            ComponentName serviceName = new ComponentName(context, "com.xiaomi.push.service.XMPushService");
            // The write is skipped only when the state is already ENABLED; the default state
            // differs, so it is set explicitly. DONT_KILL_APP keeps the app process running.
            int state = packageManager.getComponentEnabledSetting(serviceName);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                return;
            }
            // Failures are ignored.
            packageManager.setComponentEnabledSetting(serviceName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }catch (Throwable th){
        }
    }

    /**
     * 禁用推送服务。
     * 设置服务组件为禁用状态。
     */
    public final void disableService(){
        try {
            PackageManager packageManager = context.getPackageManager();
            ComponentName serviceName = new ComponentName(context, "com.xiaomi.push.service.XMPushService");
            // The write is skipped when already DISABLED; DONT_KILL_APP keeps the app process
            // running during the change.
            int state = packageManager.getComponentEnabledSetting(serviceName);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
                return;
            }
            // Failures are ignored.
            packageManager.setComponentEnabledSetting(serviceName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }catch (Throwable th){
        }
    }

    /**
     * 检查 xmsf 是否为新版本。
     * 仅在中国区域检查 xmsf 版本，版本 >= 108 为新版本；读取失败时视为新版本。
     *
     * @return true 表示是新版本
     */
    public final boolean isNewXmsfVersion(){
        boolean isNewVersion = false;
        // Outside the China channel the result is always true; inside it, version 108 or higher is
        // true, 105 to 107 false, and a lookup exception true.
        if (isChinaChannel()){
            int versionCode = 0;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.xiaomi.xmsf", PackageManager.GET_SERVICES);
                versionCode = packageInfo.versionCode;
                if (versionCode >= 108){
                    isNewVersion = true;
                }
            }catch (Exception e){
                isNewVersion = true;
            }
            return isNewVersion;
        }
        return true;
    }
}
