/*
 * Holds a listing id and provider pair. It reads the pair from JSON and writes it back as a JSON
 * object, a hand-built one-element JSON array, or provider column values. Provider.fromCursor
 * rebuilds an object from a cursor's event_package and event_provider columns.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class WPEventPackage extends WPDataObject {

    public String listingID;
    public String provider;

    @Override
    public void fromJSON(JSONObject rootObject) throws JSONException {
        if (rootObject != null) {
            // optString returns an empty string for a missing key, so after this call neither
            // field is null even if the key was absent.
            this.listingID = rootObject.optString("listing_id");
            this.provider = rootObject.optString("provider");
        }
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("listing_id: " + this.listingID + "\n");
        result.append("provider: " + this.provider + "\n");
        return result.toString();
    }

    /**
     * Built by string concatenation, so values go in as they are: listingID "42" and provider "p"
     * give [{"listing_id":"42","provider":"p"}]. A null provider drops that pair, and a null
     * listingID prints as "null" inside quotes.
     */
    public String toJSONString() {
        StringBuffer result = new StringBuffer();
        result.append("[{");
        result.append("\"listing_id\":\"" + this.listingID + "\"");
        if (this.provider != null) {
            result.append(",");
            result.append("\"provider\":\"" + this.provider + "\"");
        }
        result.append("}]");
        return result.toString();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        // putOpt skips null values, so an unset field leaves its key out.
        result.putOpt("listing_id", this.listingID);
        result.putOpt("provider", this.provider);
        return result;
    }

    interface IDataBaseColumns {
        public static final String EVENT_PACKAGE = "event_package";
        public static final String PROVIDER = "event_provider";
    }

    public static final class Provider implements IDataBaseColumns {
        public static ContentValues getContentValues(WPEventPackage obj) {
            ContentValues result = new ContentValues();
            result.put(EVENT_PACKAGE, obj.listingID);
            result.put(PROVIDER, obj.provider);
            return result;
        }

        public static WPEventPackage fromCursor(Cursor cr) {
            final WPEventPackage result = new WPEventPackage();
            int index = cr.getColumnIndex(EVENT_PACKAGE);
            if (index != -1) {
                result.listingID = cr.getString(index);
            }
            index = cr.getColumnIndex(PROVIDER);
            if (index != -1) {
                result.provider = cr.getString(index);
            }
            return result;
        }
    }

}
