/*
 * Wraps the library's private SharedPreferences file with typed getters and setters. The setters
 * only stage values on the one Editor that the instance holds. Nothing reaches storage until
 * commitChanges is called on that same instance, and reads see only committed values, so a new
 * wrapper still reads the old value until then.
 */
package com.galvanor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's preferences, such as the settings from the app config. Setters take effect with
 * commitChanges.
 */
public class PreferenceUtil
{
    /**
     * Every wrapper opens this same file name, so all instances share the stored values.
     */
    public static final String LIBRARY_PREF_NAME = "galvanor_library_preferences";

    protected final SharedPreferences mPreferences;
    protected final SharedPreferences.Editor mEditor;

    protected PreferenceUtil(Context context)
    {
        // The application context keeps the wrapper from holding on to an activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(LIBRARY_PREF_NAME, Context.MODE_PRIVATE);
        // One editor per instance: values staged through another instance aren't written by this
        // instance's commitChanges.
        mEditor = mPreferences.edit();
    }

    public static PreferenceUtil forContext(Context context)
    {
        return new PreferenceUtil(context);
    }

    public int getIntForKey(String key, int defaultValue)
    {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setIntForKey(String key, int value)
    {
        // Staged only; getIntForKey returns the old value or the default until commitChanges runs.
        mEditor.putInt(key, value);
    }

    public void setStringForKey(String key, String value)
    {
        mEditor.putString(key, value);
    }

    /**
     * The message for the user that the app config carries.
     */
    public void setUserMessagingCopy(String copy)
    {
        mEditor.putString("user_message_copy", copy);
    }

    public void commitChanges()
    {
        // commit writes synchronously and returns whether it succeeded; that result is not used
        // here.
        mEditor.commit();
    }
}
