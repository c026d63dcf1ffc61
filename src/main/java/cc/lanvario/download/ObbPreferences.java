/*
 * Stores or clears a single boolean flag in a private preferences file, caching the
 * SharedPreferences object in a static field after the first call.
 */
package cc.lanvario.download;

import android.content.Context;
import android.content.SharedPreferences;

public class ObbPreferences {
    private static SharedPreferences preferences;

    /**
     * True writes the key and false removes it, so readers then get their default; apply writes in
     * the background.
     */
    public static void saveObbAllFlag(final Context context, final boolean hasData) {
        final SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = null;
        if (hasData) {
            editor = preferences.edit().putBoolean(KEY_OBB_ALL, true);
        } else {
            editor = preferences.edit().remove(KEY_OBB_ALL);
        }
        editor.apply();
    }

    private static SharedPreferences getPreferences(final Context context) {
        // Taken from the application context, so the cached static holds no Activity.
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    private static final String FILE_NAME = "keep_save";
    private static final String KEY_OBB_ALL = "obb_all";
}
