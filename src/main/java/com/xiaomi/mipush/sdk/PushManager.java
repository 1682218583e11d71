/*
 * Registers an app with a push service and keeps its local push state, all through static methods
 * that share the application context in appContext and the "mipush_extra" SharedPreferences file.
 * initPushApp checks its arguments, stores the application context and queues a RegisterTask.
 * performRegister then either sends a new RegisterMessage or reports the registration id already
 * stored, and runs a shared set of setup steps. Alias, account, topic and accept-time requests
 * save timestamps or strings under prefixed keys, and those values decide whether a repeat request
 * is answered locally or sent to the server. The nested result types and callbacks at the end
 * carry outcomes back to the caller.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.push.service.receivers.NetworkStatusReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import lu.torrarix.foza.SleepyFox.AssemblePushManager;
import lu.torrarix.foza.SleepyFox.BootModeManager;
import lu.torrarix.foza.SleepyFox.ClientConfig;
import lu.torrarix.foza.SleepyFox.ClientConfigManager;
import lu.torrarix.foza.SleepyFox.ConfigKey;
import lu.torrarix.foza.SleepyFox.CommandDispatcher;
import lu.torrarix.foza.SleepyFox.CommandRequest;
import lu.torrarix.foza.SleepyFox.CommandType;
import lu.torrarix.foza.SleepyFox.ConfigApplier;
import lu.torrarix.foza.SleepyFox.DataCollectionManager;
import lu.torrarix.foza.SleepyFox.DataUploader;
import lu.torrarix.foza.SleepyFox.DeviceInfo;
import lu.torrarix.foza.SleepyFox.EditorCompat;
import lu.torrarix.foza.SleepyFox.EnvironmentHelper;
import lu.torrarix.foza.SleepyFox.EventUploader;
import lu.torrarix.foza.SleepyFox.FlagStore;
import lu.torrarix.foza.SleepyFox.JobExecutor;
import lu.torrarix.foza.SleepyFox.LogDelegateHolder;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.MessageCallback;
import lu.torrarix.foza.SleepyFox.MessageCode;
import lu.torrarix.foza.SleepyFox.MessageIdGenerator;
import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PackageUtils;
import lu.torrarix.foza.SleepyFox.PerfStats;
import lu.torrarix.foza.SleepyFox.PerfUploader;
import lu.torrarix.foza.SleepyFox.PolicyHelper;
import lu.torrarix.foza.SleepyFox.PushChannelConfig;
import lu.torrarix.foza.SleepyFox.PushClient;
import lu.torrarix.foza.SleepyFox.PushConfig;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.PushStatusManager;
import lu.torrarix.foza.SleepyFox.RegisterMessage;
import lu.torrarix.foza.SleepyFox.RegisterReason;
import lu.torrarix.foza.SleepyFox.SdkVersionStore;
import lu.torrarix.foza.SleepyFox.SettingSyncHelper;
import lu.torrarix.foza.SleepyFox.StateChecker;
import lu.torrarix.foza.SleepyFox.StateRestorer;
import lu.torrarix.foza.SleepyFox.StringHelper;
import lu.torrarix.foza.SleepyFox.SubscribeMessage;
import lu.torrarix.foza.SleepyFox.SyncAction;
import lu.torrarix.foza.SleepyFox.SyncPolicy;
import lu.torrarix.foza.SleepyFox.SystemUtils;
import lu.torrarix.foza.SleepyFox.UnregisterMessage;
import lu.torrarix.foza.SleepyFox.UnsubscribeMessage;
import lu.torrarix.foza.SleepyFox.VersionCheckJob;

/**
 * Declared abstract and holding only static members, so it is used as a namespace of entry points
 * rather than instantiated; every piece of state it keeps lives in appContext, startTimeMillis or
 * the shared preferences file.
 */
public abstract class PushManager {
	public static final String ACCEPT_TIME_CMD = "accept-time";
	/**
	 * Name of the preferences file that holds every timestamp, the accept time and the throttle
	 * markers written here; clearPushPrefs wipes the whole file in one step, so anything added to
	 * it is lost on re-registration and unregistration.
	 */
	public static final String PREFS_NAME = "mipush_extra";
	public static final String REGISTER_CMD = "register";
	public static final String SET_ACCOUNT_CMD = "set-account";
	public static final String SET_ALIAS_CMD = "set-alias";
	public static final String SUBSCRIBE_TOPIC_CMD = "subscribe-topic";
	public static final String UNSET_ACCOUNT_CMD = "unset-account";
	public static final String UNSET_ALIAS_CMD = "unset-alias";
	public static final String UNSUBSCRIBE_TOPIC_CMD = "unsubscibe-topic";
	public static final String UNREGISTER_CMD = "unregister";
	/**
	 * Set only by initPushApp; performRegister, syncPendingStates, startDataCollection and
	 * scheduleVersionCheck read this field instead of their own Context argument, so they depend
	 * on initPushApp having run first.
	 */
	public static Context appContext;
    /**
     * Assigned once, when the class is first loaded, from the wall clock.
     */
    public static long startTimeMillis = System.currentTimeMillis();

    /**
     * Stores the current time under last_pull_notification; shouldPullNotification compares
     * against it so that offline messages are pulled at most once every five minutes.
     */
    public static void recordPullNotificationTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("last_pull_notification", System.currentTimeMillis());
        EditorCompat.apply(edit);
    }

    /**
     * Joins the two times with a comma, the same format saveAcceptTime writes; e.g. "01:00" and
     * "09:00" match only a stored "01:00,09:00".
     */
    public static boolean isAcceptTimeMatch(Context context, String startTime, String endTime) {
        return TextUtils.equals(getAcceptTime(context), startTime + "," + endTime);
    }


    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Calls performRegister directly, which skips initPushApp's null checks, receiver registration
     * and channel config; appContext must already be set.
     */
    public static void registerPushWithCallback(Context context, String appID, String appToken, LegacyPushCallback callback, String metaString, ResultCallback resultCallback) {
        performRegister(context, appID, appToken, callback, metaString, resultCallback);
    }

    public static void wakeUpFromPackage(Context context, PackageInfo packageInfo) {
        wakeUpPushHandler(context, packageInfo);
    }

    /**
     * Synchronized on the class, so it cannot interleave with the other synchronized writers to
     * the same file; the value is stored as "start,end".
     */
    public static synchronized void saveAcceptTime(Context context, String startTime, String endTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("accept_time", startTime + "," + endTime);
        EditorCompat.apply(edit);
    }

    /**
     * Returns -1 when the account was never saved or has been cleared;
     * dispatchAliasOrAccountCommand treats any negative value as not set.
     */
    public static long getAccountTime(Context context, String account) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        return sharedPreferences.getLong("account_" + account, -1);
    }


    /**
     * Uses commit(), which writes synchronously, unlike the apply-based writers; the stored value
     * is the wall-clock time of the call, later compared against a one-hour window.
     */
    public static synchronized void saveAccountTime(Context context, String account) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("account_" + account, System.currentTimeMillis()).commit();
    }


    /**
     * Stores the alias's set time; dispatchAliasOrAccountCommand uses it to answer repeat
     * set-alias calls within 24 hours, and getAllAliases finds the alias through the "alias_" key
     * prefix.
     */
    public static synchronized void saveAliasTime(Context context, String alias) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("alias_" + alias, System.currentTimeMillis()).commit();
    }


    /**
     * isRegisterRequestExpired reads this marker to reject a second registration within five
     * seconds; performRegister writes it at the end of every pass that gets that far.
     */
    public static void recordRegRequestTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("last_reg_request", System.currentTimeMillis());
        EditorCompat.apply(edit);
    }

    /**
     * Stores the topic's subscribe time; subscribeTopic re-sends only after 24 hours, and
     * unsubscribeTopic refuses topics without this key.
     */
    public static synchronized void saveTopicTime(Context context, String topic) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("topic_" + topic, System.currentTimeMillis()).commit();
    }


    /**
     * Returns -1 for an alias that was never saved, which unsetAlias treats as nothing to cancel.
     */
    public static long getAliasTime(Context context, String alias) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        return sharedPreferences.getLong("alias_" + alias, -1);
    }

    /**
     * Looks through the given package's services for an exported, enabled service with the push
     * handler class name that belongs to another package, and sends it a WAKEUP intent naming this
     * app as the waker. A package with no services array does nothing. Only the first matching
     * service is handled.
     */
    public static void wakeUpPushHandler(Context context, PackageInfo packageInfo) {
        ServiceInfo[] servicesInfo = packageInfo.services;
        if (servicesInfo == null) {
            return;
        }
        for (ServiceInfo serviceInfo : servicesInfo) {
            if (serviceInfo.exported && serviceInfo.enabled
                    && "com.xiaomi.mipush.sdk.PushMessageHandler".equals(serviceInfo.name)
                    && !context.getPackageName().equals(serviceInfo.packageName)) {
                // The sleep blocks the calling thread. The cast truncates Math.random() * 2 to 0
                // or 1, so 0.7 * 2 = 1.4 becomes 1, plus 1 gives 2000 ms.
                try {
                    // wait one to two seconds before waking the other app's handler
                    Thread.sleep(((long) (Math.random() * 2) + 1) * 1000L);
                    Intent intent = new Intent();
                    intent.setClassName(serviceInfo.packageName, serviceInfo.name);
                    intent.setAction("com.xiaomi.mipush.sdk.WAKEUP");
                    intent.putExtra("waker_pkgname", context.getPackageName());
                    PushMessageHandler.dispatchIntent(context, intent);
                } catch (Throwable e) {
                }
                // Returns after the first match even if dispatch threw, since the catch above
                // swallows every Throwable.
                return;
            }
        }
    }

    /**
     * Runs an AppWakeupTask for the given package names on the shared JobExecutor instead of the
     * caller's thread.
     */
    public static void enqueueAppTask(Context context, String[] packages) {
        JobExecutor.getInstance(context).execute(new AppWakeupTask(packages, context));
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException, with the parameter name in
     * the message; used to guard public entry points.
     */
    public static void checkNotNullParam(Object obj, String paramName) {
        if (obj == null) {
            throw new IllegalArgumentException("param " + paramName + " is not nullable");
        }
    }


    /**
     * Removes every key in the file, including the alias, account and topic timestamps, the accept
     * time and both throttle markers; commit() makes the removal synchronous, so reads right after
     * it see an empty file.
     */
    public static void clearPushPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Passes -1 to clearNotification, unlike setPendingState, which passes the caller's
     * notification id.
     */
    public static void resetPushState(Context context) {
        PushClient.getInstance(context).clearNotification(-1);
    }

    public static void flushPendingTasks(Context context) {
        PushClient.getInstance(context).setNotificationTypeForApp();
    }

    public static void setPendingState(Context context, int notifyId) {
        PushClient.getInstance(context).clearNotification(notifyId);
    }

    /**
     * substring(6) strips the 6-character "alias_", so "alias_bob" becomes "bob".
     */
    public static List<String> getAllAliases(Context context) {
        ArrayList<String> arrayList = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        // Walks every key in the file, so the cost grows with all stored entries, not only
        // aliases.
        Iterator<String> iterator = sharedPreferences.getAll().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("alias_"))
                arrayList.add(key.substring(6));
        }
        return arrayList;
    }

    public static void enablePush(Context context) {
        PushClient.getInstance(context).setPushEnabled(true);
    }

    public static void setPushPair(Context context, String packageName, String tag) {
        PushClient.getInstance(context).clearNotificationByTag(packageName, tag);
    }

    public static void disablePush(Context context) {
        PushClient.getInstance(context).setPushEnabled(false);
    }


    /**
     * Returns the stored "start,end" string, or the fixed default when nothing has been saved.
     */
    public static String getAcceptTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        return sharedPreferences.getString("accept_time", "00:00-23:59");
    }

    /**
     * substring(8) strips the 8-character "account_", so "account_ann" becomes "ann".
     */
    public static List<String> getAllAccounts(Context context) {
        ArrayList<String> arrayList = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        Iterator<String> iterator = sharedPreferences.getAll().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("account_"))
                arrayList.add(key.substring(8));
        }
        return arrayList;
    }

    /**
     * Keys containing "**ALL**" are left out, so clearAllTopics never removes them; substring(6)
     * turns "topic_news" into "news".
     */
    public static List<String> getAllTopics(Context context) {
        ArrayList<String> topicList = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        for (String key : sharedPreferences.getAll().keySet()) {
            if (key.startsWith("topic_") && !key.contains("**ALL**"))
                topicList.add(key.substring(6));
        }
        return topicList;
    }


    /**
     * Returns null until PushConfig reports a completed registration, even if a registration id
     * field is present.
     */
    public static String getRegIdOrNull(Context context) {
        return PushConfig.getInstance(context).hasRegistration() ? PushConfig.getInstance(context).getRegId() : null;
    }


    /**
     * Asks the assembled push manager whether this channel is enabled; the other channel checks
     * below differ only in the SyncPolicy constant they pass.
     */
    public static boolean isFcmSupported(Context context) {
        checkNotNullParam(context, "context");
        return AssemblePushManager.getInstance(context).isEnabled(SyncPolicy.ASSEMBLE_PUSH_FCM);
    }


    public static boolean checkSupportedDevice() {
        return SystemUtils.isSupportedDevice();
    }


    public static boolean isHuaweiPushSupported(Context context) {
        checkNotNullParam(context, "context");
        return AssemblePushManager.getInstance(context).isEnabled(SyncPolicy.ASSEMBLE_PUSH_HUAWEI);
    }


    public static boolean isCosPushSupported(Context context) {
        checkNotNullParam(context, "context");
        return AssemblePushManager.getInstance(context).isEnabled(SyncPolicy.ASSEMBLE_PUSH_COS);
    }


    /**
     * Uses a default PushChannelConfig and no meta string or result callback, then goes through
     * initPushApp.
     */
    public static void registerWithDefaults(Context context, String appId, String appToken) {
        registerWithConfig(context, appId, appToken, new PushChannelConfig());
    }


    /**
     * Goes straight to performRegister with no meta string or result callback, so like
     * registerPushWithCallback it needs appContext to be set already.
     */
    @Deprecated
    public static void registerWithLegacyCallback(Context context, String appId, String appToken, LegacyPushCallback callback) {
        performRegister(context, appId, appToken, callback, null, null);
    }


    public static boolean isFtosPushSupported(Context context) {
        return AssemblePushManager.getInstance(context).isEnabled(SyncPolicy.ASSEMBLE_PUSH_FTOS);
    }


    /**
     * Returns null until a registration is recorded, matching getRegIdOrNull.
     */
    public static String getAppTokenOrNull(Context context) {
        return PushConfig.getInstance(context).hasRegistration() ? PushConfig.getInstance(context).getAppToken() : null;
    }


    /**
     * Installs the config provider before reading the config that PerfStats and ConfigApplier then
     * receive, and stores the SDK version string first. SdkInitializer.init runs before
     * ConfigApplier.apply, and the BootModeManager listener is registered last.
     */
    public static void initComponents(Context context) {
        ClientConfigManager.setProvider(new ClientConfigProvider());
        ClientConfig clientConfig = ClientConfigManager.getConfig(context);
        SdkVersionStore.getInstance(context).setVersion("3_8_2");
        PerfStats.init(context, clientConfig, new EventUploader(context), new PerfUploader(context));

        SdkInitializer.init(context);
        ConfigApplier.apply(context, clientConfig);
        BootModeManager.getInstance(context).addListener(new PerfConfigListener(100, "perf event job update", context));
    }


    /**
     * Stores any callbacks passed in, restores saved state when needed, and returns early if
     * throttled. If the environment, app id or token changed, or PushConfig asks for it, it starts
     * a fresh registration; otherwise it reports the existing registration id and sends follow-up
     * requests. Both paths end with the shared setup steps, and any Throwable is logged.
     */
    public static void performRegister(Context context, String appId, String appToken,
                                        LegacyPushCallback callback, String metaString, ResultCallback resultCallback) {
        boolean envChanged;
        RegisterMessage registerMessage;
        List<String> arrayList;
        CommandMessage registerCommand;
        String devId;
        try {
            Logger.init(context.getApplicationContext());
            Logger.info("sdk_version = 3_8_2");
            if (callback != null) {
                PushMessageHandler.setLegacyCallback(callback);
            }
            if (resultCallback != null){
                PushMessageHandler.setResultCallback(resultCallback);
            }
            // Restoration happens before the environment and app checks below, so those checks see
            // the restored PushConfig.
            if (StateChecker.needsRestore(appContext)) {
                StateRestorer.restore(appContext);
            }
            int prevEnvType = PushConfig.getInstance(appContext).getEnvType();
            final int currentEnvType = EnvironmentHelper.getCurrent();
            // A changed environment also skips the five-second throttle below.
            envChanged = prevEnvType != currentEnvType;
            // registration requests are throttled to one per five seconds
            if (!envChanged && !isRegisterRequestExpired(appContext)) {
                // The service is still started when throttled; e.g. last_reg_request written 3000
                // ms ago gives 3000 > 5000 false, so the call stops here without sending anything.
                PushClient.getInstance(appContext).startService();
                Logger.warn("Could not send  register message within 5s repeatly .");
                return;
            }
            // Any one of the three conditions forces a new registration; otherwise the stored
            // registration id is reused.
            if ((envChanged) || (!PushConfig.getInstance(appContext).matchesApp(appId, appToken)) || (PushConfig.getInstance(appContext).needsReRegister())) {
                // The same six-character random string is saved with the app info and placed in
                // the RegisterMessage.
                String securityToken = StringHelper.randomString(6);

                // Clearing comes first so the previous registration is gone before the new
                // environment and app info are written.
                PushConfig.getInstance(appContext).clear();
                PushConfig.getInstance(appContext).setEnvironment(EnvironmentHelper.getCurrent());
                PushConfig.getInstance(appContext).saveAppInfo(appId, appToken, securityToken);
                // Removes the tiny-data pending app id entry, then wipes every preference
                // timestamp and resets notifications, so nothing from the old registration
                // suppresses commands under the new one.
                TinyDataCache.Holder.get().remove("com.xiaomi.xmpushsdk.tinydataPending.appId");
                clearPushPrefs(appContext);
                resetPushState(context);

                registerMessage = new RegisterMessage();
                registerMessage.setId(MessageIdGenerator.nextId());
                registerMessage.setAppId(appId);
                registerMessage.setAppToken(appToken);
                registerMessage.setPackageName(appContext.getPackageName());
                registerMessage.setSecurityToken(securityToken);
                registerMessage.setAppVersion(PackageUtils.getVersionName(appContext, appContext.getPackageName()));
                registerMessage.setAppVersionCode(PackageUtils.getVersionCode(appContext, appContext.getPackageName()));
                registerMessage.setSdkVersion("3_8_2");
                registerMessage.setSdkVersionCode(30802);
                registerMessage.setReason(RegisterReason.Init);
                // An empty or null meta string leaves the meta info field unset.
                if (!TextUtils.isEmpty(metaString)) {
                    registerMessage.setMetaInfo(metaString);
                }
                // Device info is added only when SystemUtils reports no restriction and the
                // identifier is non-empty; it is sent hashed, followed by a comma and the extra
                // device string.
                if (!SystemUtils.isRestricted()) {
                    String deviceId = DeviceInfo.getDeviceIdentifier(appContext);
                    if (!TextUtils.isEmpty(deviceId)) {
                        registerMessage.setDeviceInfo(StringHelper.hash(deviceId) + "," + DeviceInfo.getDeviceExtra(appContext));
                    }
                }
                // A negative state leaves the field unset in the message.
                int backgroundState = DeviceInfo.getBackgroundState();
                if (backgroundState >= 0) {
                    registerMessage.setBackgroundState(backgroundState);
                }
                // envChanged is passed on with the message, so PushClient is told whether this
                // registration follows an environment change.
                PushClient.getInstance(appContext).sendRegister(registerMessage, envChanged);
                appContext.getSharedPreferences(PREFS_NAME, 4).getBoolean("mipush_registed", true);
            } else {
                // In push mode 1 the callback gets the stored registration id with result code 0.
                // A null callback there makes checkNotNullParam throw, the outer catch logs it,
                // and the remaining steps are skipped.
                if (1 == CommandDispatcher.getPushMode(appContext)) {
                    checkNotNullParam(callback, "callback");
                    callback.onRegisterResult(0L, null, PushConfig.getInstance(appContext).getRegId());
                } else {
                    // In other modes the stored registration id becomes the single argument of a
                    // register command, which is handed to CommandDispatcher instead of calling a
                    // callback.
                    arrayList = new ArrayList<>();
                    arrayList.add(PushConfig.getInstance(appContext).getRegId());
                    registerCommand = CommandDispatcher.createCommandMessage(CommandType.COMMAND_REGISTER.value, arrayList, 0L, null, null);
                    CommandDispatcher.sendCommandMessage(appContext, registerCommand);
                }
                PushClient.getInstance(appContext).startService();
                // Client info is sent only when PushConfig says it needs updating; it carries app
                // and SDK versions, device info and, if non-empty, the stored device id.
                if (PushConfig.getInstance(appContext).shouldUpdateClientInfo()) {
                    PushRequest pushMessage = new PushRequest();
                    pushMessage.setAppId(PushConfig.getInstance(appContext).getAppId());
                    pushMessage.setType(MessageCode.ClientInfoUpdate.value);
                    pushMessage.setId(MessageIdGenerator.nextId());
                    pushMessage.extra = new HashMap<>();
                    pushMessage.extra.put("app_version", PackageUtils.getVersionName(appContext, appContext.getPackageName()));
                    pushMessage.extra.put("app_version_code", Integer.toString(PackageUtils.getVersionCode(appContext, appContext.getPackageName())));
                    pushMessage.extra.put("push_sdk_vn", "3_8_2");
                    pushMessage.extra.put("push_sdk_vc", Integer.toString(30802));
                    DeviceInfo.addClientInfo(appContext, pushMessage.extra);
                    devId = PushConfig.getInstance(appContext).getDeviceId();
                    if (!TextUtils.isEmpty(devId)) {
                        pushMessage.extra.put("deviceid", devId);
                    }
                    PushClient.getInstance(appContext).sendMessageDefault(pushMessage, MessageType.Notification, false, null);
                }
                // The flag is set right after the thread starts, so later calls skip it for as
                // long as the flag stays true.
                if (!FlagStore.getBoolean(appContext, "update_devId", false)) {
                    startUpdateDevIdThread();
                    FlagStore.putBoolean(appContext, "update_devId", true);
                }
                // Args are ordered oaid (only if non-empty), device id, model, board; nulls become
                // "", so the list has 3 entries without an oaid and 4 with one.
                devId = DeviceInfo.getVdevId(appContext);
                if (!TextUtils.isEmpty(devId)) {
                    CommandRequest commandMessage = new CommandRequest();
                    commandMessage.setId(MessageIdGenerator.nextId());
                    commandMessage.setAppId(appId);
                    commandMessage.setCommand(CommandType.COMMAND_CHK_VDEVID.value);
                    arrayList = new ArrayList<>();
                    String oaid = DeviceInfo.getOaid(appContext);
                    if (!TextUtils.isEmpty(oaid)) {
                        arrayList.add(oaid);
                    }
                    if (devId == null) {
                        devId = "";
                    }
                    arrayList.add(devId);
                    String model = Build.MODEL;
                    if (model == null) {
                        model = "";
                    }
                    arrayList.add(model);
                    String board = Build.BOARD;
                    if (board == null) {
                        board = "";
                    }
                    arrayList.add(board);
                    commandMessage.setArgs(arrayList);
                    PushClient.getInstance(appContext).sendMessageDefault(commandMessage, MessageType.Command, false, null);
                }
                // Offline messages are pulled only when isPushSwitchOn is true and over five
                // minutes have passed since the last pull; the pull time is recorded right after
                // the request is queued.
                if (isPushSwitchOn(appContext) && shouldPullNotification(appContext)) {
                    PushRequest pushMessage = new PushRequest();
                    pushMessage.setAppId(PushConfig.getInstance(appContext).getAppId());
                    pushMessage.setType(MessageCode.PullOfflineMessage.value);
                    pushMessage.setId(MessageIdGenerator.nextId());
                    pushMessage.setRequireAck(false);

                    PushClient.getInstance(appContext).sendMessageQueued(pushMessage, MessageType.Notification, false, null, false);
                    recordPullNotificationTime(appContext);
                }
            }
            // Runs on both branches and sets the five-second throttle for the next call; it also
            // replaces the marker that clearPushPrefs removed on the fresh-registration path.
            recordRegRequestTime(appContext);
            scheduleVersionCheck();
            startDataCollection(appContext);
            initComponents(appContext);
            SettingSyncHelper.start(appContext);
            // Every package except this one fixed package name has its log delegate set again and
            // its log level set to 2.
            if (!appContext.getPackageName().equals("com.xiaomi.xmsf")) {
                if (LogDelegateHolder.getDelegate() != null) {
                    LogDelegateHolder.setDelegate(appContext, LogDelegateHolder.getDelegate());
                }
                Logger.setLevel(2);
            }
            // Runs last, after registration is under way, to retry any actions that were left
            // marked as syncing.
            syncPendingStates(context);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Retries each action whose stored status is "syncing". Disable is checked before enable, so
     * if both are pending, enable runs last. Status is read through appContext, so initPushApp
     * must have run first.
     */
    public static void syncPendingStates(Context context) {
        if ("syncing".equals(PushStatusManager.getInstance(appContext).getStatus(SyncAction.DISABLE_PUSH)))
            disablePush(appContext);
        if ("syncing".equals(PushStatusManager.getInstance(appContext).getStatus(SyncAction.ENABLE_PUSH)))
            enablePush(appContext);
        if ("syncing".equals(PushStatusManager.getInstance(appContext).getStatus(SyncAction.UPLOAD_HUAWEI_TOKEN)))
            uploadHuaweiToken(appContext);
        if ("syncing".equals(PushStatusManager.getInstance(appContext).getStatus(SyncAction.UPLOAD_FCM_TOKEN)))
            uploadFcmToken(appContext);
        if ("syncing".equals(PushStatusManager.getInstance(appContext).getStatus(SyncAction.UPLOAD_COS_TOKEN)))
            uploadCosToken(context);
        if ("syncing".equals(PushStatusManager.getInstance(appContext).getStatus(SyncAction.UPLOAD_FTOS_TOKEN)))
            uploadFtosToken(context);
    }

    /**
     * Re-registers with the same app id and token but a new random security token. It does nothing
     * when no registration exists, and unlike performRegister it has no throttle and leaves the
     * preference file untouched. The message it sends has no version code, SDK version or device
     * info.
     */
    public static void reRegisterWithReason(Context context, RegisterReason reason) {
        if (!PushConfig.getInstance(context).hasRegistration())
            return;
        String securityToken = StringHelper.randomString(6);
        // App id and token are read before clear() so they can be written back after PushConfig is
        // wiped.
        String appId = PushConfig.getInstance(context).getAppId();
        String appToken = PushConfig.getInstance(context).getAppToken();
        PushConfig.getInstance(context).clear();
        resetPushState(context);
        PushConfig.getInstance(context).setEnvironment(EnvironmentHelper.getCurrent());
        PushConfig.getInstance(context).saveAppInfo(appId, appToken, securityToken);
        RegisterMessage registerMessage = new RegisterMessage();
        registerMessage.setId(MessageIdGenerator.nextId());
        registerMessage.setAppId(appId);
        registerMessage.setAppToken(appToken);
        registerMessage.setSecurityToken(securityToken);
        registerMessage.setPackageName(context.getPackageName());
        registerMessage.setAppVersion(PackageUtils.getVersionName(context, context.getPackageName()));
        registerMessage.setReason(reason);
        PushClient.getInstance(context).sendRegister(registerMessage, false);
    }

    /**
     * A 0:00 to 0:00 window goes through the same conversion and comparison as any other accept
     * time.
     */
    public static void disableAcceptTime(Context context, String category) {
        setAcceptTime(context, 0, 0, 0, 0, category);
    }


    /**
     * Replaces the default handler for every thread in the process, not just push threads.
     */
    @Deprecated
    public static void setUncaughtHandler(Thread.UncaughtExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Registers on the application context so the receiver is not tied to an activity's lifetime;
     * any failure is logged and does not stop initPushApp.
     */
    public static void registerNetworkReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            context.getApplicationContext().registerReceiver(new NetworkStatusReceiver(null), intentFilter);
        } catch (Throwable th) {
            Logger.error(th);
        }
    }


    /**
     * The extra string becomes the meta string, and the PayloadCallback is accepted as the
     * ResultCallback because it extends that interface.
     */
    public static void registerWithExtra(Context context, String appId, String appToken, String extra, PayloadCallback payloadCallback) {
        initPushApp(context, appId, appToken, new PushChannelConfig(), extra, payloadCallback);
    }


    public static void registerWithConfig(Context context, String appID, String appKey, PushChannelConfig config) {
        initPushApp(context, appID, appKey, config, null, null);
    }

    /**
     * The tag is passed as the meta string, so performRegister adds it to a fresh RegisterMessage
     * only when it is non-empty.
     */
    public static void registerWithTag(Context context, String appId, String appKey, String tag) {
        initPushApp(context, appId, appKey, new PushChannelConfig(), tag, null);
    }

    /**
     * Returns once the RegisterTask is queued, before registration has happened; any work that
     * needs the registration id must wait for a callback.
     */
    public static void initPushApp(Context context, String appId, String appKey, PushChannelConfig config, String metaString, ResultCallback resultCallback) {
        checkNotNullParam(context, "context");
        checkNotNullParam(appId, "appID");
        checkNotNullParam(appKey, "appToken");
        // Falls back to the given context when it has no application context, so appContext is
        // non-null after this step.
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        StateChecker.init(appContext);
        // The receiver is registered only if NetworkStatusReceiver reports none yet, which avoids
        // duplicates on repeated calls.
        if (!NetworkStatusReceiver.isReceiverRegistered()) {
            registerNetworkReceiver(appContext);
        }
        AssemblePushManager.getInstance(appContext).setConfig(config);
        JobExecutor.getInstance(appContext).execute(new RegisterTask(appId, appKey, metaString, resultCallback));
    }

    /**
     * Once removed, getAcceptTime returns its default, so setAcceptTime will send the next request
     * to the server instead of answering locally.
     */
    public static synchronized void clearAcceptTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("accept_time");
        EditorCompat.apply(edit);
    }


    public static synchronized void clearAlias(Context context, String alias) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("alias_" + alias).commit();
    }

    /**
     * Loops over a list built up front, so removing keys inside the loop is fine; the nested
     * synchronized call re-enters the same class lock.
     */
    public static synchronized void clearAllAccounts(Context context) {
        for (String account : getAllAccounts(context)) {
            clearAccount(context, account);
        }
    }

    public static synchronized void clearAllAliases(Context context) {
        Iterator<String> it = getAllAliases(context).iterator();
        while (it.hasNext()) {
            clearAlias(context, it.next());
        }
    }

    /**
     * Topics containing "**ALL**" are not listed by getAllTopics, so this leaves them in place.
     */
    public static synchronized void clearAllTopics(Context context) {
        for (String topic : getAllTopics(context)) {
            clearTopic(context, topic);
        }
    }


    /**
     * After removal getTopicTime returns -1, which makes unsubscribeTopic refuse the topic and
     * lets subscribeTopic send it again.
     */
    public static synchronized void clearTopic(Context context, String topic) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("topic_" + topic).commit();
    }


    /**
     * Nothing is sent until PushConfig is ready; true sends APP_SLEEP and false sends APP_WAKEUP,
     * queued without acknowledgement.
     */
    public static void reportAppWakeState(Context context, boolean sleep) {
        MessageCode messageCode;
        if (!PushConfig.getInstance(context).isReady()) {
            return;
        }
        if (sleep) {
            messageCode = MessageCode.APP_SLEEP;
        } else {
            messageCode = MessageCode.APP_WAKEUP;
        }
        PushRequest pushMessage = new PushRequest();
        pushMessage.setAppId(PushConfig.getInstance(context).getAppId());
        pushMessage.setType(messageCode.value);
        pushMessage.setPackageName(context.getPackageName());
        pushMessage.setId(MessageIdGenerator.nextId());

        pushMessage.setRequireAck(false);

        PushClient.getInstance(context).sendMessageQueued(pushMessage, MessageType.Notification, false, null, false);
    }


    /**
     * Nothing is sent when appId is empty.
     */
    public static void reportBarClick(Context context, String messageId, MessageCallback messageCallback, String packageName, String appId) {
        PushRequest pushMessage = new PushRequest();
        if (TextUtils.isEmpty(appId)) {
            Logger.debug("do not report clicked message");
        } else {
            pushMessage.setAppId(appId);
            pushMessage.setType("bar:click");
            pushMessage.setId(messageId);
            pushMessage.setRequireAck(false);
            // Uses the caller's package name and app id rather than the configured ones, and sends
            // through sendMessageWithDefaults instead of sendMessageDefault.
            PushClient.getInstance(context).sendMessageWithDefaults(pushMessage, MessageType.Notification, false, true, messageCallback, true, packageName, appId);
        }
    }


    /**
     * Copies the message's fields into a MessageCallback and passes no explicit app id, so the
     * report is dropped if PushConfig is not ready.
     */
    public static void reportClickedMessage(Context context, PushMessage message) {
        MessageCallback callback = new MessageCallback();
        callback.setMessageId(message.getMessageId());
        callback.setTopic(message.getTopic());
        callback.setDescription(message.getDescription());
        callback.setTitle(message.getTitle());
        callback.setNotifyId(message.getNotifyId());
        callback.setNotifyType(message.getNotifyType());
        callback.setPassThrough(message.getPassThrough());
        callback.setExtra(message.getExtra());
        reportClickInternal(context, message.getMessageId(), callback, null);
    }
    
    
    /**
     * Sends no callback, so only the message id is reported.
     */
    @Deprecated
    public static void reportClickedMessageId(Context context, String messageId) {
        reportClickInternal(context, messageId, null, null);
    }

    /**
     * An explicit appId skips the readiness check. Otherwise the configured app id is
     * used, and nothing is sent until the config is ready.
     */
    public static void reportClickInternal(Context context, String messageId, MessageCallback messageCallback, String explicitAppId) {
        PushRequest pushMessage = new PushRequest();
        String appId = null;
        if (TextUtils.isEmpty(explicitAppId)) {
            if (!PushConfig.getInstance(context).isReady()) {
                Logger.debug("do not report clicked message");
                return;
            }
            appId = PushConfig.getInstance(context).getAppId();
        } else {
            appId = explicitAppId;
        }
        pushMessage.setAppId(appId);
        pushMessage.setType("bar:click");
        // Reuses the clicked message's id as the request id instead of generating a new one.
        pushMessage.setId(messageId);
        pushMessage.setRequireAck(false);
        PushClient.getInstance(context).sendMessageDefault(pushMessage, MessageType.Notification, false, messageCallback);
    }


    /**
     * The switch defaults to the supported-device check when no config value exists. The uploader
     * is set before the job is scheduled, so the job finds it in place.
     */
    public static void startDataCollection(Context context) {
        if (BootModeManager.getInstance(appContext).getBoolean(ConfigKey.DataCollectionSwitch.getValue(), checkSupportedDevice())) {
            DataCollectionManager.getInstance().setUploader(new DataUploader(context));
            JobExecutor.getInstance(appContext).schedule(new DataCollectionTask(), 10);
        }
    }

    /**
     * 0:00 to 23:59 covers the whole local day, and it is then converted like any other window.
     */
    public static void setAcceptTimeAllDay(Context context, String category) {
        setAcceptTime(context, 0, 0, 23, 59, category);
    }

    /**
     * The check period comes from BootModeManager with a built-in default and is passed to a
     * periodic job on the shared executor.
     */
    public static void scheduleVersionCheck() {
        int period = BootModeManager.getInstance(appContext).getInt(ConfigKey.OcVersionCheckFrequency.getValue(), 86400);
        JobExecutor.getInstance(appContext).schedulePeriodic(new VersionCheckJob(appContext), period, 5);
    }


    /**
     * Throws on any hour outside 0–23 or minute outside 0–59. Otherwise it converts both times,
     * answers locally if they equal the stored value, and sends a command if they differ.
     */
    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        if (startHour < 0 || startHour >= 24 || endHour < 0 || endHour >= 24 || startMin < 0 || startMin >= 60
                || endMin < 0 || endMin >= 60)
        {
            throw new IllegalArgumentException("the input parameter is not valid.");
        }

        // the server expects the accept time in GMT+8, so shift the local times by the offset in minutes
        TimeZone tz8 = TimeZone.getTimeZone("GMT+08");
        TimeZone localTz = TimeZone.getDefault();
        // Raw offsets ignore daylight saving. At local UTC+2, diff = (28800000 − 7200000) / 1000 /
        // 60 = 360, so 22:30 gives 1350 + 360 + 1440 = 3150, and 3150 % 1440 = 270, which is
        // "04:30".
        long timeZoneDiff = (tz8.getRawOffset() - localTz.getRawOffset()) / 1000 / 60;
        // Adding 1440 before the modulo keeps the result non-negative; at UTC+9 the diff is −60,
        // so 00:20 gives 20 − 60 + 1440 = 1400, which is "23:20".
        long startServerMin = ((startHour * 60 + startMin + timeZoneDiff) + 1440) % 1440;
        long endServerMin = ((endHour * 60 + endMin + timeZoneDiff) + 1440) % 1440;

        // This list is what gets stored and compared, and what is sent to the server.
        ArrayList<String> serverTimeList = new ArrayList<String>();
        serverTimeList.add(String.format("%1$02d:%2$02d", startServerMin / 60, startServerMin % 60));
        serverTimeList.add(String.format("%1$02d:%2$02d", endServerMin / 60, endServerMin % 60));

        ArrayList<String> localTimeList = new ArrayList<String>();
        localTimeList.add(String.format("%1$02d:%2$02d", startHour, startMin));
        localTimeList.add(String.format("%1$02d:%2$02d", endHour, endMin));

        // On a match the reply carries the local times, while a mismatch sends the converted times
        // to the server.
        if (isAcceptTimeMatch(context, serverTimeList.get(0), serverTimeList.get(1))) {
            if (1 == CommandDispatcher.getPushMode(context)) {
                PushMessageHandler.notifyCommandResult(context, category, CommandType.COMMAND_SET_ACCEPT_TIME.value, 0L, null, localTimeList);
            } else {
                CommandDispatcher.sendCommandMessage(context, CommandDispatcher.createCommandMessage(CommandType.COMMAND_SET_ACCEPT_TIME.value, localTimeList, 0L, null, null));
            }
        } else {
            sendCommand(context, CommandType.COMMAND_SET_ACCEPT_TIME.value, serverTimeList, category);
        }
    }


    public static void unsetAccount(Context context, String account, String category) {
        dispatchAliasOrAccountCommand(context, CommandType.COMMAND_UNSET_ACCOUNT.value, account, category);
    }


    /**
     * Nothing happens before PushConfig is ready. A topic with no timestamp only logs a warning,
     * and sending does not remove the timestamp.
     */
    public static void unsubscribeTopic(Context context, String topic, String category) {
        if (!PushConfig.getInstance(context).isReady()) {
            return;
        }
        if (getTopicTime(context, topic) < 0L) {
            Logger.warn("Don't cancel subscribe for " + topic + " is unsubscribed");
        } else {
            UnsubscribeMessage cancelTopicMessage = new UnsubscribeMessage();
            String messageId = MessageIdGenerator.nextId();
            cancelTopicMessage.setId(messageId);
            cancelTopicMessage.setAppId(PushConfig.getInstance(context).getAppId());
            cancelTopicMessage.setTopic(topic);
            cancelTopicMessage.setPackageName(context.getPackageName());
            cancelTopicMessage.setCategory(category);

            Logger.info("cmd:" + CommandType.COMMAND_UNSUBSCRIBE_TOPIC + ", " + messageId);
            PushClient.getInstance(context).sendMessage(cancelTopicMessage, MessageType.UnSubscription, null);
        }
    }

    /**
     * Starts a new unmanaged thread on each call; performRegister limits this with the
     * update_devId flag.
     */
    public static void startUpdateDevIdThread() {
        new Thread(new DevIdUpdateTask()).start();
    }


    public static void unsetAlias(Context context, String alias, String category) {
        dispatchAliasOrAccountCommand(context, CommandType.COMMAND_UNSET_ALIAS.value, alias, category);
    }

    public static synchronized void clearAccount(Context context, String account) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("account_" + account).commit();
    }


    /**
     * Does nothing, and logs nothing, when no app id is configured; arguments are added in list
     * order.
     */
    public static void sendCommand(Context context, String cmd, ArrayList<String> arguments, String category) {
        if (!TextUtils.isEmpty(PushConfig.getInstance(context).getAppId())) {
            CommandRequest commandMessage = new CommandRequest();
            String messageId = MessageIdGenerator.nextId();
            commandMessage.setId(messageId);
            commandMessage.setAppId(PushConfig.getInstance(context).getAppId());
            commandMessage.setCommand(cmd);
            Iterator<String> it = arguments.iterator();
            while (it.hasNext()) {
                commandMessage.addArg(it.next());
            }

            commandMessage.setCategory(category);

            commandMessage.setPackageName(context.getPackageName());

            Logger.info("cmd:" + cmd + ", " + messageId);
            PushClient.getInstance(context).sendMessage(commandMessage, MessageType.Command, null);
        }
    }


    public static void setPushFlags(Context context, int flags) {
        PushClient.getInstance(context).setNotificationType(flags);
    }

    public static void setAccount(Context context, String account, String category) {
        if (!TextUtils.isEmpty(account))
            dispatchAliasOrAccountCommand(context, CommandType.COMMAND_SET_ACCOUNT.value, account, category);
    }

    /**
     * A missing key reads as -1, so the gap is huge and a pull is due; Math.abs also makes a clock
     * moved back by over five minutes count as due.
     */
    public static boolean shouldPullNotification(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        return Math.abs(System.currentTimeMillis() - sharedPreferences.getLong("last_pull_notification", -1)) > 300000;
    }

    public static void uploadCosToken(Context context) {
        PushClient.getInstance(context).syncPolicy(null, SyncAction.UPLOAD_COS_TOKEN, SyncPolicy.ASSEMBLE_PUSH_COS);
    }


    /**
     * A topic is sent again only after 24 hours; a missing key reads as -1 and always qualifies.
     * Within the window it is answered locally, by mode, with result code 0 and no request sent.
     * An empty app id or topic does nothing.
     */
    public static void subscribeTopic(Context context, String topic, String category) {
        if (!TextUtils.isEmpty(PushConfig.getInstance(context).getAppId()) && !TextUtils.isEmpty(topic)) {
            if (Math.abs(System.currentTimeMillis() - getTopicTime(context, topic)) > 86400000) {
                SubscribeMessage subscribeTopicMessage = new SubscribeMessage();
                String messageId = MessageIdGenerator.nextId();
                subscribeTopicMessage.setId(messageId);
                subscribeTopicMessage.setAppId(PushConfig.getInstance(context).getAppId());
                subscribeTopicMessage.setTopic(topic);
                subscribeTopicMessage.setPackageName(context.getPackageName());
                subscribeTopicMessage.setCategory(category);
                Logger.info("cmd:" + CommandType.COMMAND_SUBSCRIBE_TOPIC + ", " + messageId);
                PushClient.getInstance(context).sendMessage(subscribeTopicMessage, MessageType.Subscription, null);
            } else if (1 == CommandDispatcher.getPushMode(context)) {
                PushMessageHandler.notifySubscribeResult(context, category, 0L, null, topic);
            } else {
                List<String> cmdArgs = new ArrayList<String>();
                cmdArgs.add(topic);
                CommandDispatcher.sendCommandMessage(context, CommandDispatcher.createCommandMessage(CommandType.COMMAND_SUBSCRIBE_TOPIC.value, cmdArgs, 0L, null, null));
            }
        }
    }

    /**
     * Math.abs means a clock moved back by over five seconds also counts as expired; a missing
     * marker (-1) always counts as expired.
     */
    public static boolean isRegisterRequestExpired(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        return Math.abs(System.currentTimeMillis() - sharedPreferences.getLong("last_reg_request", -1)) > 5000;
    }


    /**
     * Policy and boot-mode state are reset before the readiness check, so that happens even for an
     * app that never registered. Afterwards callbacks, the registration, pending tasks,
     * notifications and the preference file are cleared.
     */
    public static void unregisterPush(Context context) {
        PolicyHelper.clear(context);
        BootModeManager.getInstance(context).reset();
        if (!PushConfig.getInstance(context).isReady())
            return;
        UnregisterMessage unregisterMessage = new UnregisterMessage();
        unregisterMessage.setId(MessageIdGenerator.nextId());
        unregisterMessage.setAppId(PushConfig.getInstance(context).getAppId());
        unregisterMessage.setRegId(PushConfig.getInstance(context).getRegId());
        unregisterMessage.setAppToken(PushConfig.getInstance(context).getAppToken());
        unregisterMessage.setPackageName(context.getPackageName());

        PushClient.getInstance(context).sendUnregister(unregisterMessage);
        PushMessageHandler.clearLegacyCallback();
        PushMessageHandler.clearResultCallbacks();
        PushConfig.getInstance(context).clearRegistration();
        flushPendingTasks(context);
        resetPushState(context);
        clearPushPrefs(context);
    }


    /**
     * The callback gets 0 as soon as disablePush returns; it does not wait for a server reply.
     */
    public static void disablePushWithCallback(Context context, LongResultCallback longResultCallback) {
        disablePush(context);
        if (longResultCallback != null) {
            LongResult result = new LongResult();
            result.setValue(0L);
            longResultCallback.onResult(result);
        }
    }


    public static long getTopicTime(Context context, String topic) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        return sharedPreferences.getLong("topic_" + topic, -1);
    }

    /**
     * Like disablePushWithCallback, it reports 0 right away, whatever the server does.
     */
    public static void enablePushWithCallback(Context context, LongResultCallback longResultCallback) {
        enablePush(context);
        if (longResultCallback != null) {
            LongResult longResult = new LongResult();
            longResult.setValue(0L);
            longResultCallback.onResult(longResult);
        }
    }


    public static void setAlias(Context context, String alias, String category) {
        if (!TextUtils.isEmpty(alias))
            dispatchAliasOrAccountCommand(context, CommandType.COMMAND_SET_ALIAS.value, alias, category);
    }


    public static void uploadFcmToken(Context context) {
        PushClient.getInstance(context).syncPolicy(null, SyncAction.UPLOAD_FCM_TOKEN, SyncPolicy.ASSEMBLE_PUSH_FCM);
    }


    public static void uploadFtosToken(Context context) {
        PushClient.getInstance(context).syncPolicy(null, SyncAction.UPLOAD_FTOS_TOKEN, SyncPolicy.ASSEMBLE_PUSH_FTOS);
    }


    public static void uploadHuaweiToken(Context context) {
        PushClient.getInstance(context).syncPolicy(null, SyncAction.UPLOAD_HUAWEI_TOKEN, SyncPolicy.ASSEMBLE_PUSH_HUAWEI);
    }


    /**
     * Delegates to PushClient.isChinaChannel; performRegister uses the result to decide whether to
     * pull offline messages.
     */
    public static boolean isPushSwitchOn(Context context) {
        return PushClient.getInstance(context).isChinaChannel();
    }

    /**
     * The callback gets a null registration id and result code 0 right after unregisterPush
     * returns, even if nothing was sent because PushConfig was not ready.
     */
    public static void unregisterWithResult(Context context, PayloadResultCallback payloadResultCallback) {
        unregisterPush(context);
        if (payloadResultCallback != null) {
            PayloadResult payloadResult = new PayloadResult();
            payloadResult.setRegId(null);
            payloadResult.setResultCode(0L);
            payloadResultCallback.onResult(payloadResult);
        }
    }

    // alias and account commands are answered locally when the same value was set recently
    public static void dispatchAliasOrAccountCommand(Context context, String command, String value, String category) {
        CommandMessage commandMessage;
        // An empty value leaves the argument list empty; its time lookup then reads a bare prefix
        // key, which is normally -1, so the request falls through to sendCommand.
        ArrayList<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(value))
            args.add(value);
        // A repeated set-alias within 24 hours is answered locally; e.g. set 2 h ago gives 7200000
        // < 86400000, so no command is sent.
        if (CommandType.COMMAND_SET_ALIAS.value.equalsIgnoreCase(command) && Math.abs(System.currentTimeMillis() - getAliasTime(context, value)) < 86400000L) {
            if (1 == CommandDispatcher.getPushMode(context)) {
                PushMessageHandler.notifyCommandResult(context, category, command, 0L, null, args);
            } else {
                commandMessage = CommandDispatcher.createCommandMessage(CommandType.COMMAND_SET_ALIAS.value, args, 0L, null, category);
                CommandDispatcher.sendCommandMessage(context, commandMessage);
            }
        } else if (CommandType.COMMAND_UNSET_ALIAS.value.equalsIgnoreCase(command) && getAliasTime(context, value) < 0L) {
            Logger.warn("Don't cancel alias for " + StringHelper.mask(args.toString(), 3) + " is unseted");
        } else if (CommandType.COMMAND_SET_ACCOUNT.value.equalsIgnoreCase(command) && Math.abs(System.currentTimeMillis() - getAccountTime(context, value)) < 3600000L) {
            if (1 == CommandDispatcher.getPushMode(context)) {
                PushMessageHandler.notifyCommandResult(context, category, command, 0L, null, args);
            } else {
                commandMessage = CommandDispatcher.createCommandMessage(CommandType.COMMAND_SET_ACCOUNT.value, args, 0L, null, category);
                CommandDispatcher.sendCommandMessage(context, commandMessage);
            }
        } else if (CommandType.COMMAND_UNSET_ACCOUNT.value.equalsIgnoreCase(command) && getAccountTime(context, value) < 0L) {
            Logger.warn("Don't cancel account for " + StringHelper.mask(args.toString(), 3) + " is unseted");
        } else {
            sendCommand(context, command, args, category);
        }
    }

    @Deprecated
    public static abstract class LegacyPushCallback {
        public String regId;

        public String getRegId() {
            return this.regId;
        }

        public void onCommandResult(String command, long resultCode, String reason, List<String> arguments) {
        }

        public void onRegisterResult(long resultCode, String reason, String regId) {
        }

        public void onMessageReceived(PushMessage message) {
        }

        public void onUnregisterResult(long resultCode, String reason, String regId) {
        }

        public void onTopicResult(String topic, String command, String reason, boolean succeeded) {
        }

        public void onAliasResult(long resultCode, String reason, String alias) {
        }

        public void setRegId(String regId) {
            this.regId = regId;
        }
    }

    /**
     * Generic single-method callback that the payload and long result callbacks below specialise.
     */
    public static interface ResultCallback<R> {
        void onResult(R result);
    }

    /**
     * resultCode starts at -1 and regId at null until a setter runs; unregisterWithResult sets 0
     * and null.
     */
    public static class PayloadResult {
    	public String regId = null;

    	public long resultCode = -1L;

    	public long getResultCode() {
    		return this.resultCode;
    	}

    	public String getRegId() {
    		return this.regId;
        }

    	public void setResultCode(long resultCode) {
    		this.resultCode = resultCode;
        }

    	public void setRegId(String regId) {
    		this.regId = regId;
        }
    }

    /**
     * Has the same shape as PayloadResultCallback; both extend ResultCallback of PayloadResult and
     * add no methods.
     */
    public interface PayloadCallback extends ResultCallback<PayloadResult> {
    }

    public static interface PayloadResultCallback extends ResultCallback<PayloadResult> {
    }

    /**
     * value starts at -1; the enable and disable helpers set it to 0 before calling back.
     */
    public static class LongResult {
    	public long value = -1L;

    	public long getValue() {
    		return this.value;
        }

    	public void setValue(long value) {
    		this.value = value;
        }
    }

    public interface LongResultCallback extends ResultCallback<LongResult> {
    }
}
