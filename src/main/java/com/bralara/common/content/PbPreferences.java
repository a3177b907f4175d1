/*
 * Gives subclasses typed get and set calls on keys held in private shared-preferences files, with
 * the file named on each call, so one instance can reach several files. Each call looks the file
 * up again through the application context held since construction. Each setter writes one key and
 * saves it with apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.bralara.common.content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the preference classes: typed reads and writes of keys in named private shared-preferences files.
 */
public class PbPreferences {

    protected final Context mApplicationContext;

    public PbPreferences(Context context) {
        // The application context is not tied to any activity or service, so holding it keeps no
        // such component from being released.
        mApplicationContext = context.getApplicationContext();
    }

    public SharedPreferences getPrivatePreferences(String file) {
        // With MODE_PRIVATE only this app can read the file; a file that does not exist yet reads
        // as empty, so every getter returns its default.
        return mApplicationContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    protected boolean getBoolean(String file, String key, boolean defaultValue) {
        return getPrivatePreferences(file).getBoolean(key, defaultValue);
    }

    protected void setBoolean(String file, String key, boolean value) {
        getPrivatePreferences(file).edit().putBoolean(key, value).apply();
    }

    protected int getInt(String file, String key, int defaultValue) {
        return getPrivatePreferences(file).getInt(key, defaultValue);
    }

    protected void setInt(String file, String key, int value) {
        getPrivatePreferences(file).edit().putInt(key, value).apply();
    }

    protected long getLong(String file, String key, long defaultValue) {
        return getPrivatePreferences(file).getLong(key, defaultValue);
    }

    protected void setLong(String file, String key, long value) {
        getPrivatePreferences(file).edit().putLong(key, value).apply();
    }

    protected String getString(String file, String key, String defaultValue) {
        // The default also comes back when the key is missing; a key stored under another type
        // makes SharedPreferences throw ClassCastException.
        return getPrivatePreferences(file).getString(key, defaultValue);
    }

    protected void setString(String file, String key, String value) {
        getPrivatePreferences(file).edit().putString(key, value).apply();
    }
}
