/*
 * Stand-in of the old Facebook Android SDK, a sign-in and social service that is not rebuilt here.
 * Its authorize completes at once, a request for "me/friends" answers the friends the stand-in
 * holds (none until a run adds some), and a post to a feed is kept so a run can see it.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner
{
    public interface RequestListener
    {
        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        public void onFacebookError(FacebookError e, Object state);
    }

    /** The signed-in user's friends, as {"id", "name"} objects. */
    public static final JSONArray friends = new JSONArray();
    /** The posts made, each its feed's path and its parameters. */
    public static final List<Object[]> posts = Collections.synchronizedList(new ArrayList<Object[]>());

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook)
    {
        mFacebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener)
    {
        request(graphPath, parameters, "GET", listener, null);
    }

    /** Answers on a thread of its own, as the service's answers come. */
    public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener,
            final Object state)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // The SDK sends each path to the Graph API; this stub answers locally, failing at
                // once without a valid session and giving a FacebookError for any path but a feed
                // POST or me/friends.
                if (!mFacebook.isSessionValid())
                {
                    listener.onFacebookError(new FacebookError("not signed in"), state);
                }
                else if ("POST".equals(httpMethod) && graphPath.endsWith("/feed"))
                {
                    posts.add(new Object[] { graphPath, parameters });
                    listener.onComplete("{\"id\":\"post" + posts.size() + "\"}", state);
                }
                else if (graphPath.equals("me/friends"))
                {
                    try
                    {
                        listener.onComplete(new JSONObject().put("data", friends).toString(), state);
                    }
                    catch (JSONException e)
                    {
                        listener.onFacebookError(new FacebookError(e.toString()), state);
                    }
                }
                else
                {
                    listener.onFacebookError(new FacebookError("unknown path " + graphPath), state);
                }
            }
        }).start();
    }
}
