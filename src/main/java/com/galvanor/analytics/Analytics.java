/*
 * Decides from a version kept in private preferences whether this start is a first install, an
 * upgrade or a plain restart, and logs an event for the first two together with the client and
 * account. Each call to trackInstallOrUpgrade reads the stored version, compares it with the
 * running one and, when an event results, writes the running version back. A second call with the
 * same version therefore logs nothing.
 */
package com.galvanor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvanor.util.WPLog;

/**
 * Tells whether a start is the app's install, an upgrade or neither, from the version stored at
 * the last start. Sending the event to the analytics service is a stand-in: it is only logged,
 * since that service can't be had here.
 */
public class Analytics
{
    private static final String TAG = "Analytics";
    private static final String PREFS = "analytics";
    private static final String LAST_VERSION = "last_app_version";

    private final String mAccountId;

    public Analytics(String accountId)
    {
        mAccountId = accountId;
    }

    public void trackInstallOrUpgrade(Context context, String clientId, String appVersion, String appName)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String lastVersion = prefs.getString(LAST_VERSION, null);
        // No stored version means install. An equal version means no event. Any other stored value
        // means upgrade, so going from "1.3" back to "1.2" also counts as an upgrade.
        String event = lastVersion == null ? "install" : lastVersion.equals(appVersion) ? null : "upgrade";
        if (event != null)
        {
            // The version is stored synchronously before the log line, so the next start with the
            // same version takes the equal-version branch. Example: stored "1.2" and running "1.3"
            // log "upgrade" and leave "1.3" stored.
            prefs.edit().putString(LAST_VERSION, appVersion).commit();
            WPLog.i(TAG, "event " + event + " of " + appName + " " + appVersion + " (client " + clientId + ") for account " + mAccountId);
        }
    }

    public void close()
    {
    }
}
