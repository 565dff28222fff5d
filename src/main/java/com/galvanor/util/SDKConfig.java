/*
 * Holds process-wide SDK settings: the API base URL chosen by environment, the release target that
 * sets logging levels, and the app's version code and content provider authority read from the
 * package manager. getInstance builds one instance on its first call with the given context and
 * returns that same instance afterward, ignoring later contexts. The base URL is resolved lazily
 * on first request and then cached.
 */
package com.galvanor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

public class SDKConfig
{
    private static final String CURRENT_ENVIRONMENT = "PROD";
    private static final String CURRENT_RELEASE_TARGET = "RELEASE";

    private static final String V2_QA_BASE_URL = "https://qa47.api-test.example/api/v2/";
    private static final String V2_STG_BASE_URL = "https://stg.api-test.example/api/v2/";
    private static final String V2_PROD_BASE_URL = "https://api.example/api/v2/";
    private static final String V2_DEMO_BASE_URL = "https://qa48.api-test.example/api/v2/";
    /**
     * Environment codes used by lookupEnvironment and the switch in getBaseURL; the release target
     * codes are compared only inside setReleaseTarget.
     */
    private static final int SDK_ENVIRONMENT_QA = 1;
    private static final int SDK_ENVIRONMENT_STAGING = 2;
    private static final int SDK_ENVIRONMENT_PROD = 3;
    private static final int SDK_ENVIRONMENT_DEMO = 4;
    private static final int SDK_RELEASE_TARGET_DEBUG = 0;
    private static final int SDK_RELEASE_TARGET_RELEASE = 1;

    private static final String DEFAULT_PROVIDER = "com.galvanor.provider";

    private static SDKConfig mInstance;

    private int mEnvironment = 0;
    private String mReleaseTarget = null;
    private String mBaseV2URL = null;
    private String mAuthority;
    private String mAppVersion;

    private SDKConfig(Context context)
    {
        // The environment is set before the release target so the debug log line in
        // setReleaseTarget reports the chosen code.
        setEnvironment(CURRENT_ENVIRONMENT);
        setReleaseTarget(CURRENT_RELEASE_TARGET);

        mAuthority = DEFAULT_PROVIDER;
        int version = 1;

        try
        {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            int flags = PackageManager.GET_PROVIDERS;

            PackageInfo pi = pm.getPackageInfo(packageName, flags);

            // Version is read before the provider loop, so it survives an exception raised while
            // scanning providers.
            version = pi.versionCode;

            for (ProviderInfo info : pi.providers)
            {
                // Any provider whose class name starts with this prefix supplies the authority; if
                // several match, the last one listed wins.
                if (info.name.startsWith("com.galvanor.provider.GalvaNorContentProvider"))
                {
                    mAuthority = info.authority;
                }
            }
        }
        catch (Exception e)
        {
            // Keep the default authority and version.
        }

        mAppVersion = String.valueOf(version);
    }

    public static SDKConfig getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new SDKConfig(context);
        }

        return mInstance;
    }

    public String getCurrentEnv()
    {
        // Returns the fixed constant, not a value passed to setEnvironment.
        return CURRENT_ENVIRONMENT;
    }

    public String getCurrentReleaseTarget()
    {
        return mReleaseTarget;
    }

    public String getBaseURL()
    {
        if (mBaseV2URL == null)
        {
            switch(mEnvironment)
            {
            case SDK_ENVIRONMENT_QA:
                mBaseV2URL = V2_QA_BASE_URL;
                break;
            case SDK_ENVIRONMENT_STAGING:
                mBaseV2URL = V2_STG_BASE_URL;
                break;
            case SDK_ENVIRONMENT_DEMO:
                mBaseV2URL = V2_DEMO_BASE_URL;
                break;
            case SDK_ENVIRONMENT_PROD:
            default:
                mBaseV2URL = V2_PROD_BASE_URL;
            }
            // A JVM system property named galvanor.api.url, if set, overrides the environment's
            // URL. Because the result is cached, setEnvironment calls made after the first
            // getBaseURL do not change it.
            mBaseV2URL = System.getProperty("galvanor.api.url", mBaseV2URL);
        }

        return mBaseV2URL;
    }

    public String getAppVersion()
    {
        return mAppVersion;
    }

    public String getDataProviderAuthority()
    {
        return mAuthority;
    }

    private int lookupEnvironment(String sEnv)
    {
        // Matching is case-insensitive, and any unrecognized name falls back to production.
        int iResult = SDK_ENVIRONMENT_PROD;
        if (sEnv.equalsIgnoreCase("prod"))
        {
            iResult = SDK_ENVIRONMENT_PROD;
        }
        else if (sEnv.equalsIgnoreCase("staging"))
        {
            iResult = SDK_ENVIRONMENT_STAGING;
        }
        else if (sEnv.equalsIgnoreCase("demo"))
        {
            iResult = SDK_ENVIRONMENT_DEMO;
        }
        else if (sEnv.equalsIgnoreCase("qa"))
        {
            iResult = SDK_ENVIRONMENT_QA;
        }
        return iResult;
    }

    private int lookupReleaseTarget(String sTarget)
    {
        int iResult = SDK_RELEASE_TARGET_DEBUG;
        if (sTarget.equalsIgnoreCase("debug"))
        {
            iResult = SDK_RELEASE_TARGET_DEBUG;
        }
        else
        {
            // Anything other than "debug", in any case, counts as release, including "RELEASE" and
            // misspellings.
            iResult = SDK_RELEASE_TARGET_RELEASE;
        }
        return iResult;
    }

    public void setEnvironment(String sEnv)
    {
        mEnvironment = lookupEnvironment(sEnv);
    }

    public void setReleaseTarget(String sTarget)
    {
        // The raw string is kept as given, so getCurrentReleaseTarget returns, for example,
        // "Debug" rather than a normalized code.
        mReleaseTarget = sTarget;
        if (lookupReleaseTarget(sTarget) == SDK_RELEASE_TARGET_DEBUG)
        {
            // debug release; set logging to Debug
            WPLog.setLoggingPermissions(true, true, true, true);
            WPLog.i("SDKConfig", "Setting logging permissions to DEBUG. Environment: " + mEnvironment);
        }
        else
        {
            // Release Mode; set logging to error only.
            WPLog.setLoggingPermissions(false, false, true, true);
        }
    }
}
