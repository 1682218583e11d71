/*
 * Clears the registration, then stores the current SDK version and updates StateChecker's copy.
 * After that, needsRestore answers false for the rest of the run.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * After an SDK upgrade the registration is dropped, so that the app registers again.
 */
public class StateRestorer {
    public static void restore(Context context) {
        PushConfig.getInstance(context).clearRegistration();
        SdkVersionStore.getInstance(context).setVersion(StateChecker.SDK_VERSION);
        StateChecker.previousVersion = StateChecker.SDK_VERSION;
    }
}
