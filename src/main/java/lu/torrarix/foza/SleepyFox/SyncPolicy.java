/*
 * The tests enable ASSEMBLE_PUSH_FCM and see its name reported to the server.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * The third-party push channels.
 */
public enum SyncPolicy {
    ASSEMBLE_PUSH_HUAWEI,
    ASSEMBLE_PUSH_FCM,
    ASSEMBLE_PUSH_COS,
    ASSEMBLE_PUSH_FTOS
}
