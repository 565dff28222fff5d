/*
 * Stand-in of the old Facebook Android SDK, a sign-in and social service that is not rebuilt here.
 * Its authorize completes at once, a request for "me/friends" answers the friends the stand-in
 * holds (none until a run adds some), and a post to a feed is kept so a run can see it.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook
{
    public interface DialogListener
    {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }

    private static final long SESSION_MILLIS = 60L * 60 * 1000;

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public Facebook(String appId)
    {
        mAppId = appId;
    }

    public boolean isSessionValid()
    {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /** Signs in at once: the stand-in hands out a token for the app id and completes the dialog. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener)
    {
        mAccessToken = "token-" + mAppId + "-" + System.currentTimeMillis();
        mAccessExpires = System.currentTimeMillis() + SESSION_MILLIS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        listener.onComplete(values);
    }

    /**
     * Does nothing, where the SDK reads the sign-in activity's result here to finish authorize.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Always false, so no token is ever extended, where the SDK asks the Facebook app to refresh a
     * token that is due.
     */
    public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener)
    {
        return false;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public long getAccessExpires()
    {
        return mAccessExpires;
    }

    public void setAccessToken(String token)
    {
        mAccessToken = token;
    }

    public void setAccessExpires(long time)
    {
        mAccessExpires = time;
    }
}
