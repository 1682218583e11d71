/*
 * Wraps Editor.apply, which returns at once and reports no failure, unlike commit.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.SharedPreferences;

public class EditorCompat {
    /** Writes in the background. */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
