/*
 * Two report switches: events are uploaded by default, performance data is not.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * The report switches of the client.
 */
public class ClientConfig {
    public boolean eventUploadEnabled = true;
    public boolean perfUploadEnabled = false;
}
