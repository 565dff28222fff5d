/*
 * Adds a seen-share-dialog flag to the preferences that AppPreferenceUtil manages, so one object
 * reads the start count, the seen-rate flag and this flag. Values written through
 * AppPreferenceUtil read back through this class, and each getInstance call wraps that same store.
 */
package com.galvanor.util;

import android.content.Context;

import com.galvanor.localicious.util.AppPreferenceUtil;

/**
 * The preferences of the library's prompt dialogs: the app's start count and seen-rate flag, as
 * AppPreferenceUtil keeps them, and the seen-share flag.
 */
public class LibPreferenceUtil extends AppPreferenceUtil
{
    /**
     * The preference key for the share flag; changing it makes earlier saved values unreadable.
     */
    private static final String SEEN_PROMPT_TO_SHARE_DIALOG = "seen_prompt_to_share_dialog";

    public LibPreferenceUtil(Context context)
    {
        super(context);
    }

    public static LibPreferenceUtil getInstance(Context context)
    {
        return new LibPreferenceUtil(context);
    }

    public void setSeenShareDialog(boolean seen)
    {
        // Commits at once, so the flag is stored even if no other change follows.
        getPrefsEditor().putBoolean(SEEN_PROMPT_TO_SHARE_DIALOG, seen).commit();
    }

    public boolean getSeenShareDialog()
    {
        // Defaults to false, so a fresh install counts as not having seen the dialog.
        return getPrefs().getBoolean(SEEN_PROMPT_TO_SHARE_DIALOG, false);
    }
}
