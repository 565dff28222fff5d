/*
 * Holds a map of signed-in identities and a location, exposed only through getters. Nothing in
 * this class sets either field, so a Session made with new returns null from both.
 */
package com.galvanor.share;

import com.galvanor.service.v2.data.WPLocation;

import java.util.Map;

/**
 * The user's identities and location that a sign-in service keeps.
 */
public class Session
{
    private Map<String, SessionInfo> mSessions;
    private WPLocation mLocation;

    public Map<String, SessionInfo> getSessions()
    {
        return mSessions;
    }

    public WPLocation getLocation()
    {
        return mLocation;
    }
}
