/*
 * timestamp is set when the object is built. The three-argument constructor fills category, a
 * field inherited from PushBaseMessage, and leaves package name and app id to the caller, as
 * TinyDataUploader does.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * A small report (an event, a perf record, collected data) that the push server keeps.
 */
public class TinyData extends PushBaseMessage<TinyData, String> {
    public String name;
    public String data;
    public long timestamp = System.currentTimeMillis();

    public TinyData() {
    }

    public TinyData(String category, String name, String data) {
        this.category = category;
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
