/*
 * Keeps the object passed to fromJSON and hands the same object back from toJSON, unread and
 * uncopied.
 */
package com.galvanor.service.data;

import org.json.JSONObject;

/**
 * The server's answer to a report. It is kept as the server sent it.
 */
public class ReportResult extends Result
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
