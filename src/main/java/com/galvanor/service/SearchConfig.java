/*
 * Carries the caller's context, client id, client secret and app version in public fields that the
 * constructor sets and callers may change later.
 */
package com.galvanor.service;

import android.content.Context;

/**
 * Who calls the API: the app's context, its client id and secret, and its version.
 */
public class SearchConfig
{
    public Context context;
    public String clientID;
    public String clientSecret;
    public String appVersion;

    public SearchConfig(Context context, String clientID, String clientSecret, String appVersion)
    {
        // The context is stored as given; it is not converted to the application context.
        this.context = context;
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.appVersion = appVersion;
    }
}
