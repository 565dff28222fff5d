/*
 * Extends WPComment's JSON with the comment text, the creation time and the user's name, username
 * and image URL, so these fields survive toJSON.
 */
package com.galvanor.service.data;

import com.galvanor.service.v2.data.WPComment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's comment on a place, with its user. Its JSON keeps the text and the user, so a listing
 * carries its comments through a Parcel.
 */
public class Comment extends WPComment
{
    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = super.toJSON();
        json.putOpt("text", text);
        // A NaN creation time is left out because org.json rejects NaN and put would throw
        // JSONException.
        if (!Double.isNaN(createdAt))
        {
            json.put("created_at", createdAt);
        }
        if (user != null)
        {
            json.put("user", user.toJSON().putOpt("name", user.name).putOpt("username", user.userName).putOpt("image_url", user.imageUrl));
        }
        return json;
    }
}
