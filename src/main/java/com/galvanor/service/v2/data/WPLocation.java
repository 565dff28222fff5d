/*
 * Describes a named place, with city, state, zip, country, locale, an optional geolocation and a
 * type, and moves it between JSON, a Parcel and a provider table. fromJSON fills the descriptive
 * fields and the geolocation; businessKey, locationType and provider are not read from JSON.
 * insertData queues one insert into the location table, whose row holds only the business key, the
 * id as "key", the name and the coordinates. Provider.fromCursor reads back just those columns.
 * The Parcel form carries every field except provider.
 */
package com.galvanor.service.v2.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WPLocation extends WPDataObject implements Parcelable{

    public static final String NEIGHBORHOOD_KEY = "neighborhood_key";

    public static final String AMBIGUOUS_LOCATION_KEY = "ambiguous_location_key";

    /**
     * Format string for a selection: String.format with "abc" gives business_key = 'abc' and name
     * NOT NULL, matching rows of that business that have a name.
     */
    public static final String selectionCondition = "business_key = '%1$s' and name NOT NULL";

    public static enum LocationType {
        UNKNOWN, NEIGHBORHOOD, CITY, STATE;
        
        /**
         * Overload taking an ordinal, used when reading a Parcel. Any value outside the constants,
         * such as -1 or 7, maps to UNKNOWN, and 2 maps to CITY.
         */
        public static LocationType valueOf(int index) {
            LocationType[] values = LocationType.values();
            return index >= 0 && index < values.length ? values[index] : UNKNOWN;
        }
    }

    public String businessKey = null;
    public String id = null;
    public String name = null;
    public String city = null;
    public String state = null;
    public String zip = null;
    public String country = null;
    public String locale = null;
    public WPGeoLocation geoLocation = null;
    /**
     * Not set by fromJSON or the cursor read; the Parcel read sets it and turns an unset value
     * into UNKNOWN.
     */
    public LocationType locationType;
    public String provider = null;

    public WPLocation() {
    }

    public WPLocation(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    @Override
    public void fromJSON(JSONObject rootObject) {

        if (rootObject != null) {
            // optString turns missing keys into empty strings, so these fields are non-null after
            // parsing, and id and name are then written to the provider as empty values.
            this.id = rootObject.optString("id");
            this.name = rootObject.optString("name");
            this.city = rootObject.optString("city");
            this.state = rootObject.optString("state");
            this.zip = rootObject.optString("zip");
            this.country = rootObject.optString("country");
            this.locale = rootObject.optString("locale");
            JSONObject geolocationObject = rootObject
                    .optJSONObject("geo_location");
            // A missing geo_location object leaves geoLocation as it was, which is null on a new
            // object.
            if (geolocationObject != null) {
                this.geoLocation = new WPGeoLocation();
                this.geoLocation.fromJSON(geolocationObject);
            }
        }

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();

        // putOpt drops null fields. geo_location is added only when present, and businessKey,
        // locationType and provider are not part of the JSON.
        result.putOpt("id", this.id);
        result.putOpt("name", this.name);
        result.putOpt("city", this.city);
        result.putOpt("state", this.state);
        result.putOpt("zip", this.zip);
        result.putOpt("country", this.country);
        result.putOpt("locale", this.locale);

        if (this.geoLocation != null) {
            result.put("geo_location", this.geoLocation.toJSON());
        }

        return result;

    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("id: " + this.id + "\n");
        result.append("name: " + this.name + "\n");
        result.append("city: " + this.city + "\n");
        result.append("state: " + this.state + "\n");
        result.append("zip: " + this.zip + "\n");
        result.append("country: " + this.country + "\n");
        result.append("locale: " + this.locale + "\n");

        result.append("--- geo_location ---\n");
        if (this.geoLocation != null) {
            result.append(this.geoLocation.toString());
        } else {
            result.append("no geo_location data\n");
        }

        result.append("location_type: " + this.locationType + "\n");

        return result.toString();
    }

    @Override
    public void insertData(WPProviderOperationsBatch wpProviderOps) {
        insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
                wpProviderOps);
    }

    interface IDataBaseColumns {
        public static final String BUSINESS_KEY = "business_key";
        public static final String KEY = "key";
        public static final String NAME = "name";
        public static final String TYPE = "type";
    }

    public static final class Provider implements BaseColumns, IDataBaseColumns {
        public static final String TABLE_NAME = "location";

        /**
         * Rows of the location table are addressed by this URI, and insertData queues its inserts
         * against it.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galvanor.data.localicious.provider/"
                        + TABLE_NAME);

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/com.galvanor.location";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/com.galvanor.location";

        public static ContentValues getContentValues(WPLocation wpLocation) {
            // Only non-null fields are put, so an unset field is absent from the values rather
            // than stored as null. The coordinate columns come from WPGeoLocation.Provider.
            ContentValues result = new ContentValues();
            if (wpLocation.businessKey != null) {
                result.put(BUSINESS_KEY, wpLocation.businessKey);
            }
            if (wpLocation.id != null) {
                result.put(KEY, wpLocation.id);
            }
            if (wpLocation.name != null) {
                result.put(NAME, wpLocation.name);
            }
            if (wpLocation.geoLocation != null) {
                result.putAll(WPGeoLocation.Provider
                        .getContentValues(wpLocation.geoLocation));
            }
            return result;

        }

        /**
         * Reads only business_key, key, name and the coordinate columns. A column missing from the
         * cursor leaves its field null, and geoLocation is null unless both coordinates are
         * present.
         */
        public static WPLocation fromCursor(Cursor cr) {
            final WPLocation result = new WPLocation();
            int index = cr.getColumnIndex(BUSINESS_KEY);
            if (index != -1) {
                result.businessKey = cr.getString(index);
            }

            index = cr.getColumnIndex(KEY);
            if (index != -1) {
                result.id = cr.getString(index);
            }

            index = cr.getColumnIndex(NAME);
            if (index != -1) {
                result.name = cr.getString(index);
            }
            result.geoLocation = WPGeoLocation.Provider.fromCursor(cr);
            return result;
        }

    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here must match readFromParcel exactly, since a Parcel is read back
        // by position.
        dest.writeString(businessKey);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(locale);
        // A null geoLocation is written as a null parcelable and read back as null.
        dest.writeParcelable(geoLocation, flags);
        // an unset type is written as -1 and read back as UNKNOWN
        dest.writeInt(locationType != null ? locationType.ordinal() : -1);
	}

    private void readFromParcel(Parcel src) {
        businessKey = src.readString();
        id = src.readString();
        name = src.readString();
        city = src.readString();
        state = src.readString();
        zip = src.readString();
        country = src.readString();
        locale = src.readString();
        // The class loader lets the Parcel find WPGeoLocation's CREATOR.
        geoLocation = src.readParcelable(WPGeoLocation.class.getClassLoader());
        locationType = LocationType.valueOf(src.readInt());
    }

    public static final Parcelable.Creator<WPLocation> CREATOR = new Parcelable.Creator<WPLocation>() {
        @Override
        public WPLocation createFromParcel(Parcel source) {
            return new WPLocation(source);
        }

        @Override
        public WPLocation[] newArray(int size) {
            return new WPLocation[size];
        }
    };

}
