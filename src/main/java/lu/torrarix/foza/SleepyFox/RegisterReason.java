/*
 * The chosen reason travels in RegisterMessage.registerReason.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Why a register message is sent.
 */
public enum RegisterReason {
    Init,
    RegIdExpired
}
