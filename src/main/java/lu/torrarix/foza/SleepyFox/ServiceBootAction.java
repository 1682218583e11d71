/*
 * Each constant carries a fixed int. SettingSyncHelper reports START's int as the default boot
 * mode.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * How PushClient reaches the push service: startService or bindService.
 */
public enum ServiceBootAction {
    START(1),
    BIND(2);

    public final int value;

    ServiceBootAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
