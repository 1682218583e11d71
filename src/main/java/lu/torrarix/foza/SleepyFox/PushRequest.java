/*
 * Adds a type string, a target, an ack flag and an extra map to the shared message fields.
 * errorCode and reason come from PushBaseMessage.
 */
package lu.torrarix.foza.SleepyFox;

import java.util.HashMap;

/**
 * A notification-type request: its type is one of the MessageCode values (or "bar:click"). Acks and
 * the server's clear-message requests use it too, with target, errorCode and reason.
 */
public class PushRequest extends PushBaseMessage<PushRequest, String> {
    public String type;
    public String target;
    /**
     * No ack is asked for unless the two-argument constructor or setRequireAck asks for one.
     */
    public boolean requireAck = false;
    /**
     * Unlike the envelope's extra, this one starts as null.
     */
    public HashMap<String, String> extra;

    public PushRequest() {
    }

    public PushRequest(String id, boolean requireAck) {
        this.id = id;
        this.requireAck = requireAck;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setRequireAck(boolean requireAck) {
        this.requireAck = requireAck;
    }

    public HashMap<String, String> getExtra() {
        return extra;
    }

    public void setExtra(HashMap<String, String> extra) {
        this.extra = extra;
    }
}
