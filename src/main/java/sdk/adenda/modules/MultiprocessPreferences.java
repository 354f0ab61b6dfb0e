/*
 * Hands out a thin wrapper over a single preferences file opened in multi-process mode, so that
 * values written by another process are reloaded. Each getter passes the caller's default straight
 * to SharedPreferences, and writes go through the plain editor that edit returns.
 */
package sdk.adenda.modules;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one preferences file that the lock screen's services, receivers and
 * activities read from any of the app's processes.
 */
public class MultiprocessPreferences {
    private static final String PREFS_FILE = "sdk.adenda.settings";

    /**
     * MODE_MULTI_PROCESS is deprecated, hence the suppression. The application context is used so
     * that a reader never keeps an activity alive.
     */
    @SuppressWarnings("deprecation")
    public static PreferencesReader reader(Context context) {
        return new PreferencesReader(context.getApplicationContext()
                .getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS));
    }

    public static class PreferencesReader {
        private final SharedPreferences preferences;

        /**
         * Package-private, so readers can only be obtained through reader.
         */
        PreferencesReader(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return preferences.getBoolean(key, defaultValue);
        }

        public long getLong(String key, long defaultValue) {
            return preferences.getLong(key, defaultValue);
        }

        public int getInt(String key, int defaultValue) {
            return preferences.getInt(key, defaultValue);
        }

        public float getFloat(String key, float defaultValue) {
            return preferences.getFloat(key, defaultValue);
        }

        public String getString(String key, String defaultValue) {
            return preferences.getString(key, defaultValue);
        }

        public SharedPreferences.Editor edit() {
            return preferences.edit();
        }
    }
}
