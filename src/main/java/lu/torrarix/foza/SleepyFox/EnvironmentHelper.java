/*
 * getCurrent always returns PRODUCTION, which PushConfig also uses as its default env type.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * The push environment this build talks to; 1 is production, which is also the China channel's
 * env type.
 */
public class EnvironmentHelper {
    public static final int PRODUCTION = 1;

    public static int getCurrent() {
        return PRODUCTION;
    }
}
