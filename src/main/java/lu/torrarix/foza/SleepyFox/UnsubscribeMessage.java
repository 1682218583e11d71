/*
 * Like SubscribeMessage, adds only a topic field with a getter and setter.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Cancels the app's subscription to a topic.
 */
public class UnsubscribeMessage extends PushBaseMessage<UnsubscribeMessage, String> {
    public String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
