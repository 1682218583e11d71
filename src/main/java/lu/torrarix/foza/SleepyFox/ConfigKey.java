/*
 * Each key carries a fixed number from 1 to 5, read through getValue. The number is stored
 * explicitly, so it does not follow the constant's ordinal.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Keys of the values that BootModeManager keeps.
 */
public enum ConfigKey {
    ServiceBootMode(1),
    DataCollectionSwitch(2),
    OcVersionCheckFrequency(3),
    EventUploadSwitch(4),
    PerfUploadSwitch(5);

    public final int value;

    ConfigKey(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
