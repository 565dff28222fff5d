/*
 * Stand-in of the old Facebook Android SDK, a sign-in and social service that is not rebuilt here.
 * Its authorize completes at once, a request for "me/friends" answers the friends the stand-in
 * holds (none until a run adds some), and a post to a feed is kept so a run can see it.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
    /**
     * Message only; the SDK's FacebookError can also carry an error type and code.
     */
    public FacebookError(String message)
    {
        super(message);
    }
}
