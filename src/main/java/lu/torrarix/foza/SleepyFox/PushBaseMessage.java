/*
 * Holds the fields every message shares, as public fields with plain getters and setters;
 * subclasses add their own. Because it is Serializable, a message can cross processes inside an
 * envelope through MessageSerializer.
 */
package lu.torrarix.foza.SleepyFox;

import java.io.Serializable;

/**
 * Base of every message that travels between the app, the push service and the push server. T is
 * the message's own type, F the type of its fields' names. A server answer is the same message with
 * errorCode and reason set.
 */
public abstract class PushBaseMessage<T extends PushBaseMessage<T, F>, F> implements Serializable {
    public String id;
    public String appId;
    public String packageName;
    public String category;
    /**
     * Zero means success and is the default, so a message that has no answer yet reads as
     * error-free. A nonzero value marks a failed answer.
     */
    public long errorCode = 0L;
    /**
     * Stays null unless an answer sets a reason.
     */
    public String reason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
