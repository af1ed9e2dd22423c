package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for Tray's AppPreferences, which is not served here. It hands on to Android's
 * SharedPreferences, so a value put through one instance is read back through any other.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
