/*
 * A plain Serializable holder of a notified message's fields, set one by one through setters and
 * carried inside a PushMessageEnvelope. Fields left unset stay null or 0, and every field type
 * must stay serializable.
 */
package lu.torrarix.foza.SleepyFox;

import java.io.Serializable;
import java.util.Map;

/**
 * The message a report (a click) is about; it travels with the report's envelope.
 */
public class MessageCallback implements Serializable {
    public String messageId;
    public String topic;
    public String description;
    public String title;
    public int notifyId;
    public int notifyType;
    public int passThrough;
    /**
     * extra is declared as a Map, so the concrete map given must itself be serializable, or
     * serializing the envelope fails.
     */
    public Map<String, String> extra;

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setPassThrough(int passThrough) {
        this.passThrough = passThrough;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
