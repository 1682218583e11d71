/*
 * PushStatusManager stores status under each constant's name, so renaming a constant loses its
 * stored status, and reordering changes the ordinals.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * The states that PushClient syncs with the push server. MainHandler reads the ordinal back.
 */
public enum SyncAction {
    DISABLE_PUSH,
    ENABLE_PUSH,
    UPLOAD_HUAWEI_TOKEN,
    UPLOAD_FCM_TOKEN,
    UPLOAD_COS_TOKEN,
    UPLOAD_FTOS_TOKEN
}
