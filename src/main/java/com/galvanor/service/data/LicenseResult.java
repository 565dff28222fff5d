/*
 * Holds the JSON object given to fromJSON and returns that same object from toJSON, without
 * copying or reading it.
 */
package com.galvanor.service.data;

import org.json.JSONObject;

/**
 * A licence's subscription as the server describes it. It is kept as the server sent it.
 */
public class LicenseResult extends Result
{
    private JSONObject mJSON;

    @Override
    public void fromJSON(JSONObject obj)
    {
        mJSON = obj;
    }

    @Override
    public JSONObject toJSON()
    {
        return mJSON;
    }
}
