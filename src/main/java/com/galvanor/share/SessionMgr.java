/*
 * Always answers null, whatever the context, so callers must treat the session as absent.
 */
package com.galvanor.share;

import android.content.Context;

/**
 * Finds the user's session. Nothing in this project creates one, so there is none.
 */
public class SessionMgr
{
    public static Session getSession(Context context)
    {
        return null;
    }
}
