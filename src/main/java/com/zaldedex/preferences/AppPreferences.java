/*
 * Process-wide access to one named SharedPreferences file through the single enum constant
 * INSTANCE. initAppPreferences must run before any getter or setter, because mPreferences stays
 * null until it is assigned there. Getters fall back to false, 0 or an empty string for an absent
 * key unless an overload takes its own default; each setter writes one key and applies it.
 */
package com.zaldedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldedex.R;

public enum AppPreferences {

    INSTANCE;

    private static final String SHARED_PREFERENCE_NAME = "ZaldedexPreferences";

    private SharedPreferences mPreferences;

    /**
     * This method used to initialize shared preference for the application.
     * This method must required to be called first before using it.
     *
     * @param context application context
     */
    public void initAppPreferences(final Context context) {
        // Seeds the same named file with the defaults declared in the XML resource without
        // overwriting values already stored; passing true makes it read the defaults on every
        // call, not just the first.
        PreferenceManager.setDefaultValues(context, SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE, R.xml.preferences, true);
        mPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /********** GET **********/
    public boolean getBoolean(final String key) {
        return mPreferences.getBoolean(key, false);
    }

    public boolean getBoolean(final String key, final boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public int getInt(final String key) {
        return mPreferences.getInt(key, 0);
    }

    public long getLong(final String key) {
        return mPreferences.getLong(key, INITIAL_VALUE);
    }

    public long getLong(final String key, final long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public String getString(final String key) {
        return mPreferences.getString(key, DEF_STR);
    }

    /********** SET **********/
    public void setBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    public void setInt(final String key, final int value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setLong(final String key, final long value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void setString(final String key, final String value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * initial value for long
     */
    private static final long INITIAL_VALUE = 0;
    /**
     * initial value for string
     */
    private static final String DEF_STR = "";
}
