/*
 * Works in three layers. buildSimpleEnvelope supplies the app's own package and stored app id.
 * buildEnvelope fills in blanks in the message. buildRawEnvelope makes the envelope and sets its
 * cache flag.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.text.TextUtils;

/**
 * Wraps messages in envelopes.
 */
public class MessageFactory {

    /** Like buildRawEnvelope, and fills the message's own app id and package when they are empty. */
    public static PushMessageEnvelope buildEnvelope(Context context, PushBaseMessage<?, ?> message, MessageType type, boolean useCache, String packageName, String appId) {
        // Only empty or null fields are filled. A message that already names another app keeps it,
        // while the envelope names the app given here.
        if (TextUtils.isEmpty(message.getAppId())) message.setAppId(appId);
        if (TextUtils.isEmpty(message.getPackageName())) message.setPackageName(packageName);
        return buildRawEnvelope(context, message, type, useCache, packageName, appId);
    }

    public static PushMessageEnvelope buildRawEnvelope(Context context, PushBaseMessage<?, ?> message, MessageType type, boolean useCache, String packageName, String appId) {
        PushMessageEnvelope envelope = new PushMessageEnvelope(type, message, packageName, appId);
        // useCache is not a constructor argument, so it is set here after construction.
        envelope.useCache = useCache;
        return envelope;
    }

    /** The app's own package and stored app id. */
    public static PushMessageEnvelope buildSimpleEnvelope(Context context, PushBaseMessage<?, ?> message, MessageType type) {
        // The app id comes from PushConfig and is null before saveAppInfo has run.
        return buildEnvelope(context, message, type, false, context.getPackageName(), PushConfig.getInstance(context).getAppId());
    }
}
