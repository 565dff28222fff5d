/*
 * Holds a provider name and provider id for a business, reads and writes them as JSON, and maps
 * the business key and provider to a provider table. Only the provider travels through every form.
 * JSON carries provider and provider_id, the content values carry business_key and provider, and
 * fromCursor reads back just the provider, so providerId and businessKey are lost in a cursor
 * round trip.
 */
package com.galvanor.service.v2.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

public class WPLocationServicesDataObject extends WPDataObject {

    public String businessKey;
    public String provider;
    public String providerId;

    public WPLocationServicesDataObject() {

    }

    /**
     * Copies provider and providerId only; businessKey stays null in the copy.
     */
    public WPLocationServicesDataObject(WPLocationServicesDataObject clone) {
        provider = clone.provider;
        providerId = clone.providerId;
    }

    @Override
    public void fromJSON(JSONObject rootObject) throws JSONException {
        if (rootObject != null) {
            // optString gives an empty string for a missing key, and businessKey is not set from
            // JSON.
            this.provider = rootObject.optString("provider");
            this.providerId = rootObject.optString("provider_id");
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();

        result.putOpt("provider", this.provider);
        result.putOpt("provider_id", this.providerId);

        return result;
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append("provider: " + this.provider + "\n");
        result.append("providerId: " + this.providerId + "\n");
        return result.toString();
    }

    public interface ILocationServicesBaseDataBaseColumns {
        public static final String BUSINESS_KEY = "business_key";
        public static final String PROVIDER_ID = "provider_id";
        public static final String PROVIDER = "provider";
        public static final String CREATED_AT = "created_at";
    }

    /**
     * getContentValues and fromCursor are protected, so outside the package only subclasses of
     * Provider can call them.
     */
    public static class Provider implements BaseColumns,
            ILocationServicesBaseDataBaseColumns {

        public static final String TABLE_NAME = "locationServiceData";

        /**
         * The path uses the lowercased table name, so the URI ends in locationservicedata while
         * TABLE_NAME keeps its capitals.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galvanor.data.localicious.provider/"
                        + TABLE_NAME.toLowerCase());

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/com.galvanor.locationservicedata";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/com.galvanor.locationservicedata";

        /**
         * The business key, by which the listing finds its rows again, and the provider are put in
         * the values; providerId is not stored here.
         */
        protected static ContentValues getContentValues(
                WPLocationServicesDataObject contentDataObject) {
            ContentValues result = new ContentValues();
            // Only a set key is put, so a user's values added after a comment's keep its key.
            if (contentDataObject.businessKey != null) result.put(BUSINESS_KEY, contentDataObject.businessKey);
            // provider is put even when null, in which case the column is given a null value.
            result.put(PROVIDER, contentDataObject.provider);
            return result;
        }

        protected static WPLocationServicesDataObject fromCursor(Cursor cr) {
            final WPLocationServicesDataObject result = new WPLocationServicesDataObject();

            // A cursor without the provider column yields an object whose fields are all null.
            int index = cr.getColumnIndex(PROVIDER);
            if (index != -1) {
                result.provider = cr.getString(index);
            }

            return result;
        }

    }

}
