/*
 * Holds one pushed message as a serializable bean with a getter and setter per field.
 * PushMessageHandler hands the whole object to the legacy callback's onMessageReceived, or to
 * CommandDispatcher.sendPushMessage in the other mode. MessageAckHelper uses messageId as the id
 * of the ack it builds.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message pushed to the app: shown as a notification, or handed to the app when passThrough is 1.
 */
public class PushMessage implements Serializable {
    /**
     * The only field MessageAckHelper reads; a null id gives an ack without an id.
     */
    public String messageId;
    public String topic;
    public String alias;
    public String title;
    public String description;
    public String content;
    public int notifyId;
    public int notifyType;
    public int passThrough;
    /**
     * Starts as an empty map, but setExtra stores the caller's reference as it is, so it may
     * become null or shared.
     */
    public Map<String, String> extra = new HashMap<>();

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public int getPassThrough() {
        return passThrough;
    }

    public void setPassThrough(int passThrough) {
        this.passThrough = passThrough;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
