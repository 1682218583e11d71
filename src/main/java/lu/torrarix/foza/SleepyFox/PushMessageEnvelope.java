/*
 * A Serializable carrier that MessageFactory builds and MessageSerializer turns into bytes. Every
 * field, including the payload, must be serializable for that to succeed.
 */
package lu.torrarix.foza.SleepyFox;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What goes over the wire: a message with its type, the app it belongs to and extra fields.
 */
public class PushMessageEnvelope implements Serializable {
    public MessageType type;
    public Serializable payload;
    public String packageName;
    public String appId;
    /**
     * Set only after construction, by buildRawEnvelope.
     */
    public boolean useCache;
    public MessageCallback callback;
    /**
     * Starts as an empty map, never null, and getExtra returns the live map, so callers add fields
     * in place.
     */
    public HashMap<String, String> extra = new HashMap<>();

    public PushMessageEnvelope(MessageType type, Serializable payload, String packageName, String appId) {
        this.type = type;
        this.payload = payload;
        this.packageName = packageName;
        this.appId = appId;
    }

    public MessageType getType() {
        return type;
    }

    public Serializable getPayload() {
        return payload;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppId() {
        return appId;
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    public HashMap<String, String> getExtra() {
        return extra;
    }
}
