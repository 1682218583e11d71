/*
 * Adds only a topic field, with a getter and setter, to what PushBaseMessage carries.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Subscribes the app's reg id to a topic.
 */
public class SubscribeMessage extends PushBaseMessage<SubscribeMessage, String> {
    public String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
