/*
 * Holds one location suggestion, either a city or a neighborhood, and converts it between a
 * tab-separated data line, an Android Parcel, a SQLite FTS3 table and a query Cursor.
 * populateFieldsFromTSVLine fills the fields from a line, and writeToParcel and readFromParcel
 * must write and read the same fields in the same order. The nested Provider builds the table
 * definition, per-row INSERT text and ContentValues, and rebuilds an instance from a cursor. The
 * IS_CITY column stores the inverse of isNeighborhood, so the insert builder negates it on the way
 * in and fromCursor negates it again on the way out. Provider's two content URIs are built lazily,
 * once each, under one shared lock.
 */
package com.galvanor.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import ch.hsr.geohash.GeoHash;

import com.galvanor.service.data.GeoLocation;
import com.galvanor.util.CommonUtils;

public class WPLocationAutoSuggest
        implements
            Parcelable
{

    /**
     * Display label: "city, state" for a city line and "neighborhood, city" for a neighborhood
     * line; fromCursor keeps only the part before the first comma.
     */
    public String       name;
    public String       recordId;
    /**
     * False for city rows; the table stores the opposite value in the IS_CITY column.
     */
    public boolean      isNeighborhood;
    public String       cityName;
    public String       stateCode;
    /**
     * Set to a fresh object by resetFields and fromCursor; the Parcel constructor assigns whatever
     * readParcelable returns.
     */
    public GeoLocation  geoLocation;


    /**
     * Parcelable factory; createFromParcel delegates to the Parcel constructor, which reads fields
     * in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<WPLocationAutoSuggest> CREATOR = new Parcelable.Creator<WPLocationAutoSuggest>() {

        @Override
        public WPLocationAutoSuggest createFromParcel(Parcel source)
        {
            return new WPLocationAutoSuggest(source);
        }

        @Override
        public WPLocationAutoSuggest[] newArray(int size)
        {
            return new WPLocationAutoSuggest[size];
        }
    };


    public WPLocationAutoSuggest (Parcel parcel)
    {
        readFromParcel(parcel);
    }

    /**
     * Leaves every field at its default, including a null geoLocation, so callers such as
     * fromCursor must create geoLocation before writing coordinates.
     */
    public WPLocationAutoSuggest() {

    }


    /**
     * Clears every field so that a line matching neither layout yields an empty suggestion; it
     * also creates a new GeoLocation rather than writing into the previous object.
     */
    private void resetFields()
    {
        this.name = null;
        this.cityName = null;
        this.recordId = null;
        this.stateCode = null;
        this.isNeighborhood = false;

        geoLocation = new GeoLocation();
    }


    @Override
    public String toString()
    {
        // geoLocation is left out of the text.
        StringBuffer result = new StringBuffer();

        result.append("name: " + name + "\n");
        result.append("cityName: " + cityName + "\n");
        result.append("stateCode: " + stateCode + "\n");
        result.append("recordId: " + recordId + "\n");
        result.append("isNeighborhood: " + isNeighborhood + "\n");

        return result.toString();
    }


    /**
     * Picks the layout by column count: exactly six columns is a city line, seven or more is a
     * neighborhood line, and any other count leaves the reset values. Non-numeric latitude or
     * longitude text makes Double.parseDouble throw NumberFormatException.
     */
    public void populateFieldsFromTSVLine(String line)
    {
        resetFields();

        // String.split with one argument drops trailing empty strings, so a line whose last
        // columns are empty yields fewer elements and may match neither layout.
        String [] split = line.split("\t");
        if (split != null && split.length == 6)
        {
            /*
                City line: city name, state code, (unused), lat, lng, record id
             */
            this.cityName = split[0];
            this.stateCode = split[1];

            // Example: "Austin" and "TX" give the name "Austin, TX".
            this.name = cityName + ", " + stateCode;

            geoLocation.latitude = Double.parseDouble(split[3]);
            geoLocation.longitude = Double.parseDouble(split[4]);

            this.recordId = split[5];
            this.isNeighborhood = false;
        }

        // The two conditions (== 6 and > 6) exclude each other, so at most one branch runs for a
        // line.
        if (split != null && split.length > 6)
        {
            /*
                Neighborhood line: (unused), record id, city name, lat, lng, state code, neighborhood name
             */
            this.cityName = split[2];
            this.stateCode = split[5];

            // Example: neighborhood "Hyde Park" in city "Austin" gives "Hyde Park, Austin"; the
            // state code is stored but not part of the label.
            this.name = split[6] + ", " + split[2];

            this.recordId = split[1];
            this.isNeighborhood = true;

            geoLocation.latitude = Double.parseDouble(split[3]);
            geoLocation.longitude = Double.parseDouble(split[4]);
        }

    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(cityName);
        dest.writeString(stateCode);
        dest.writeString(recordId);
        // The boolean travels as the string "true" or "false" and is turned back by
        // Boolean.parseBoolean in readFromParcel, so the two methods must change together.
        dest.writeString(String.valueOf(isNeighborhood));
        // GeoLocation must itself be Parcelable; it is read back with GeoLocation's class loader.
        dest.writeParcelable(geoLocation, flags);
    }


    /**
     * Must read in exactly the order writeToParcel writes: name, cityName, stateCode, recordId,
     * isNeighborhood, geoLocation.
     */
    private void readFromParcel(Parcel parcel)
    {
        name = parcel.readString();
        cityName = parcel.readString();
        stateCode = parcel.readString();
        recordId = parcel.readString();
        isNeighborhood = Boolean.parseBoolean(parcel.readString());
        geoLocation = parcel.readParcelable(GeoLocation.class.getClassLoader());
    }



    /**
     * Column names shared by the CREATE statement, the INSERT builder, getContentValues and
     * fromCursor.
     */
    interface IDataBaseColumns
    {

        public static final String   REC_ID                 = "record_id";
        public static final String   NAME                   = "name";
        public static final String   CITY_NAME              = "city_name";
        public static final String   STATE_CODE             = "state_code";
        /**
         * Holds CommonUtils.booleanToInt of the negated isNeighborhood flag.
         */
        public static final String   IS_CITY                = "is_city";
        public static final String   LAT                    = "lat";
        public static final String   LNG                    = "lng";
        public static final String   GEOHASH                = "geo_hash";

    }

    /**
     * Groups the table name, the content URIs and the conversions between this class and SQL text,
     * ContentValues and cursors; _ID comes from BaseColumns.
     */
    public static final class Provider
            implements
                BaseColumns,
                IDataBaseColumns
    {

        public static final String TABLE_NAME               = "locationAutoSuggest";
        /**
         * Built on first call to getContentUri and cached afterwards.
         */
        private static Uri         contentUri               = null;
        private static Uri         nearestNeighborhoodUri   = null;
        /**
         * One lock shared by both lazy URI getters.
         */
        private static Object      sync                     = new Object();
        public static final String CONTENT_TYPE             = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/com.galvanor.locationautosuggest";

        /**
         * The outer check skips locking once the URI exists, and the inner check stops two threads
         * that both saw null from each building it; the result ends in "/locationautosuggest"
         * because TABLE_NAME is lowercased.
         */
        public static Uri getContentUri()
        {
            if (contentUri == null)
            {
                synchronized (sync)
                {
                    if (contentUri == null)
                    {
                        contentUri = Uri.parse("content://com.galvanor.data.autosuggest.provider/"
                                + TABLE_NAME.toLowerCase());
                    }
                }
            }
            return contentUri;
        }


        /**
         * Same lazy pattern as getContentUri, with "/nearest_neighborhood" appended to the table
         * path.
         */
        public static Uri getNearestNeighborhoodUri()
        {
            if (nearestNeighborhoodUri == null)
            {
                synchronized (sync)
                {
                    if (nearestNeighborhoodUri == null)
                    {
                        nearestNeighborhoodUri = Uri.parse("content://com.galvanor.data.autosuggest.provider/"
                                + TABLE_NAME.toLowerCase() + "/nearest_neighborhood");
                    }
                }
            }
            return nearestNeighborhoodUri;
        }


        /**
         * Only non-null name, city name and state code are put; record id, the city flag and
         * coordinates are never included, so these values leave those columns untouched.
         */
        public static ContentValues getContentValues(WPLocationAutoSuggest locationAutoSuggest)
        {
            ContentValues values = new ContentValues();

            if (locationAutoSuggest.name != null)
            {
                values.put(NAME, locationAutoSuggest.name);
            }
            if (locationAutoSuggest.cityName != null)
            {
                values.put(CITY_NAME, locationAutoSuggest.cityName);
            }
            if (locationAutoSuggest.stateCode != null)
            {
                values.put(STATE_CODE, locationAutoSuggest.stateCode);
            }
            return values;
        }


        /**
         * Reads each column only if the cursor's projection contains it, so a partial projection
         * leaves the other fields at their defaults.
         */
        public static WPLocationAutoSuggest fromCursor(Cursor cursor)
        {
            WPLocationAutoSuggest locationAutoSuggest = new WPLocationAutoSuggest();
            int index;

            if ((index = cursor.getColumnIndex(NAME)) != -1)
            {
                locationAutoSuggest.name = cursor.getString(index);
                // Keeps the text before the first comma, e.g. "Hyde Park, Austin" becomes "Hyde
                // Park"; a name with no comma makes indexOf return -1 and substring throw, and a
                // null name throws as well.
                locationAutoSuggest.name = locationAutoSuggest.name.substring(0, locationAutoSuggest.name.indexOf(','));
            }
            if ((index = cursor.getColumnIndex(REC_ID)) != -1)
            {
                locationAutoSuggest.recordId = cursor.getString(index);
            }
            if ((index = cursor.getColumnIndex(CITY_NAME)) != -1)
            {
                locationAutoSuggest.cityName = cursor.getString(index);
            }
            if ((index = cursor.getColumnIndex(STATE_CODE)) != -1)
            {
                locationAutoSuggest.stateCode = cursor.getString(index);
            }
            if ((index = cursor.getColumnIndex(IS_CITY)) != -1)
            {
                // IS_CITY holds the inverse of isNeighborhood, so it is negated back here.
                locationAutoSuggest.isNeighborhood = !CommonUtils.intToBoolean(cursor.getInt(index));
            }


            // Created before the coordinate columns are read so they can be assigned directly;
            // columns missing from the projection leave the defaults.
            locationAutoSuggest.geoLocation = new GeoLocation();

            if ((index = cursor.getColumnIndex(LAT)) != -1)
            {
                // Read with getFloat, so the coordinate carries only float precision even though
                // the column is REAL.
                locationAutoSuggest.geoLocation.latitude = cursor.getFloat(index);
            }
            if ((index = cursor.getColumnIndex(LNG)) != -1)
            {
                locationAutoSuggest.geoLocation.longitude = cursor.getFloat(index);
            }
            if ((index = cursor.getColumnIndex(GEOHASH)) != -1)
            {
                String geoHashStr = cursor.getString(index);
                if (geoHashStr != null)
                {
                    // A null geohash column leaves geoHash unset; otherwise the string is decoded
                    // by the geohash library.
                    locationAutoSuggest.geoLocation.geoHash = GeoHash.fromGeohashString(geoHashStr);
                }
            }
            return locationAutoSuggest;
        }

        /**
         * Creates an FTS3 full-text virtual table so the text columns can be searched with
         * full-text queries.
         */
        public static String toSqlCreateTableStatement()
        {
            StringBuilder builder = new StringBuilder();

            builder.append("CREATE VIRTUAL TABLE ").append(TABLE_NAME)
                    .append(" using fts3" )
                    .append("(").append(_ID).append(" INTEGER PRIMARY KEY")
                    .append(", ").append(REC_ID).append(" TEXT")
                    .append(", ").append(NAME).append(" TEXT")
                    .append(", ").append(CITY_NAME).append(" TEXT")
                    .append(", ").append(STATE_CODE).append(" TEXT")
                    .append(", ").append(IS_CITY).append(" INTEGER")
                    .append(", ").append(LAT).append(" REAL")
                    .append(", ").append(LNG).append(" REAL")
                    .append(");");

            return builder.toString();
        }

        /**
         * Values are inlined into the SQL text, with single quotes doubled in the four string
         * fields, e.g. O'Fallon becomes 'O''Fallon'. A null record id, name, city or state throws
         * NullPointerException, and the coordinates are appended in Java's default double format.
         */
        public static String toSqlInsertStatement(WPLocationAutoSuggest locationAutoSuggest)
        {
            StringBuilder builder = new StringBuilder();
            String query;

            if (locationAutoSuggest.isNeighborhood)
            {
                query = builder.append("INSERT INTO ").append(TABLE_NAME)
                    .append(" (").append(REC_ID).append(", ").append(NAME).append(", ").append(CITY_NAME).append(", ")
                        .append(STATE_CODE).append(", ").append(IS_CITY).append(", ").append(LAT).append(", ").append(LNG).append(") ")
                    .append("VALUES ('").append(locationAutoSuggest.recordId.replace("'", "''"))
                    .append("', ").append("'").append(locationAutoSuggest.name.replace("'", "''"))
                    .append("', ").append("'").append(locationAutoSuggest.cityName.replace("'", "''"))
                    .append("', ").append("'").append(locationAutoSuggest.stateCode.replace("'", "''"))
                    .append("', ").append(CommonUtils.booleanToInt(!locationAutoSuggest.isNeighborhood))
                    .append(", ").append(locationAutoSuggest.geoLocation.latitude)
                    .append(", ").append(locationAutoSuggest.geoLocation.longitude)
                    .append(" );").toString();
            }
            else
            {
                query = builder.append("INSERT INTO ").append(TABLE_NAME)
                        .append(" (").append(REC_ID).append(", ").append(NAME).append(", ").append(CITY_NAME).append(", ")
                        .append(STATE_CODE).append(", ").append(IS_CITY).append(", ").append(LAT).append(", ").append(LNG).append(") ")
                        .append("VALUES ('").append(locationAutoSuggest.recordId.replace("'", "''"))
                        .append("', ").append("'").append(locationAutoSuggest.name.replace("'", "''"))
                        .append("', ").append("'").append(locationAutoSuggest.cityName.replace("'", "''"))
                        .append("', ").append("'").append(locationAutoSuggest.stateCode.replace("'", "''"))
                        .append("', ").append(CommonUtils.booleanToInt(!locationAutoSuggest.isNeighborhood))
                        .append(", ").append(locationAutoSuggest.geoLocation.latitude)
                        .append(", ").append(locationAutoSuggest.geoLocation.longitude )
                        .append(" );").toString();
            }

            return query;
        }

    }



}
