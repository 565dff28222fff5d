/*
 * Static state shared by the sharing screens: the Facebook client, its async runner, and the
 * friends list whose selected flags FriendsPicker sets and getNumSelectedFriends counts.
 */
package com.galvanor.share;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.util.ArrayList;

/**
 * The Facebook client that sharing uses, and the user's friends to share with.
 */
public class FacebookUtility
{
    public static Facebook mFacebook;
    public static AsyncFacebookRunner mAsyncRunner;
    /** The friends FriendsPicker loaded, or null. */
    public static ArrayList<Friend> mFriends;

    public static class Friend
    {
        public String id;
        public String name;
        public boolean selected;
    }

    /**
     * Counts over the whole list, not only the friends a filter shows; with no list it returns 0.
     */
    public static int getNumSelectedFriends()
    {
        int selected = 0;
        if (mFriends != null)
        {
            for (Friend friend : mFriends)
            {
                if (friend.selected)
                {
                    selected++;
                }
            }
        }
        return selected;
    }
}
