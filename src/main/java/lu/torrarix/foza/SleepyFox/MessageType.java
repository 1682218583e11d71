/*
 * The envelope holding this is Java-serialized, and enums serialize by name, so renaming a
 * constant breaks reading stored bytes.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * What an envelope carries. Bind and Account are the connection's own packets; SendMessage is a
 * message pushed to an app; AckMessage acknowledges one.
 */
public enum MessageType {
    Registration,
    UnRegistration,
    Subscription,
    UnSubscription,
    SendMessage,
    AckMessage,
    Notification,
    Command,
    Bind,
    Account
}
