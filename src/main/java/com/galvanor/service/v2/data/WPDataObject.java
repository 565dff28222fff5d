/*
 * Common base for the JSON-backed data types: subclasses read and write JSON, and may override the
 * insert, update and delete hooks, which do nothing by default.
 */
package com.galvanor.service.v2.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WPDataObject {

    public abstract void fromJSON(JSONObject data) throws JSONException;

    public abstract JSONObject toJSON() throws JSONException;

    public void insertData(WPProviderOperationsBatch wpProviderOps) {
    }

    public void updateData(Context context,
            WPProviderOperationsBatch wpProviderOps) {
    }

    public void deleteData(WPProviderOperationsBatch wpProviderOps) {
    }

    /**
     * Queues one insert operation on the batch rather than writing to the provider directly.
     */
    protected void insertInBatch(Uri contentUri, ContentValues cv,
            WPProviderOperationsBatch wpProviderOps) {
        wpProviderOps.add(ContentProviderOperation.newInsert(contentUri)
                .withValues(cv).build());
    }

    /**
     * Queues an update that touches only the rows matching the selection, with matchFieldValues
     * filling its ? placeholders in order.
     */
    protected void updateInBatch(Uri contentUri, ContentValues cv,
            WPProviderOperationsBatch wpProviderOps, String matchFieldSelection,
            String[] matchFieldValues) {
        wpProviderOps.add(ContentProviderOperation.newUpdate(contentUri)
                .withSelection(matchFieldSelection, matchFieldValues)
                .withValues(cv).build());
    }

}
