package com.galvanor.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.galvanor.service.data.Result;
import com.galvanor.util.SDKConfig;
import com.galvanor.util.WPLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportData extends Result {

    private static final String TAG = "ReportData";
	
    /**
     * Column names for the events table, which also serve as JSON keys except for status.
     */
    interface IDataBaseColumns {
        String EVENT_TYPE = "event_type";
        String EVENT_PACKAGE = "event_package";
        String STATUS = "status";
        String TIME_STAMP = "timestamp";
    }

    public String eventType;
    public String eventPackage;
    public String reportStatus;
    public long timestamp;


    public ReportData() {
    }
	
	/**
	 * All reading from the parcel is left to Result's constructor.
	 */
	public ReportData(Parcel in) throws JSONException{
		super(in);
    }
	
	@Override
	public void fromJSON(JSONObject o) throws JSONException {
		// Missing keys give null strings and a timestamp of 0.
		eventType = o.optString(IDataBaseColumns.EVENT_TYPE, null);
		eventPackage = o.optString(IDataBaseColumns.EVENT_PACKAGE, null);
		// The status is stored under the JSON key "report_status", while the table column is named
		// "status".
		reportStatus = o.optString("report_status", null);
		timestamp = o.optLong(IDataBaseColumns.TIME_STAMP);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jroot = new JSONObject();		
        // putOpt skips null values, so null fields are left out of the JSON, while timestamp is
        // always written.
        jroot.putOpt(IDataBaseColumns.EVENT_TYPE, eventType);
        jroot.putOpt(IDataBaseColumns.EVENT_PACKAGE, eventPackage);
        jroot.putOpt("report_status", reportStatus);
        jroot.putOpt(IDataBaseColumns.TIME_STAMP, timestamp);
        
        return jroot;
    }

    @Override
    public String toString () {
        StringBuffer result = new StringBuffer();
        result.append( "eventType: " + eventType + "\n");
        result.append( "eventPackage: " + eventPackage + "\n");
        result.append( "reportStatus: " + reportStatus + "\n");
        result.append( "timestamp:" + timestamp + "\n");
       
        return result.toString();
    }

    public static Uri getContentUriForAuthority(String authority) {
    	return Uri.parse("content://" + authority + "/events");
    }

    
    public void insertData(final Context context, ProviderOperationsBatch providerOps) {
    	WPLog.d(TAG, "inserting reports in batch");
    	String authority = SDKConfig.getInstance(context).getDataProviderAuthority();
    	// The insert is only queued in providerOps; it takes effect when the batch is applied.
    	providerOps.add(
    			ContentProviderOperation.newInsert(getContentUriForAuthority(authority))
    			.withValues(Provider.getContentValues(this))
    			.build()
		);
    }
    
    public void updateData(final Context context, ProviderOperationsBatch wpProviderOps) {
    	String authority = SDKConfig.getInstance(context).getDataProviderAuthority(); 
    	
    	// Rows are matched by event type and package together; for example "open" and "com.x"
    	// select rows where event_type='open' AND event_package='com.x'.
    	String selection = IDataBaseColumns.EVENT_TYPE + "=? AND " + 
    						IDataBaseColumns.EVENT_PACKAGE + "=?";
    	String[] selectionArgs = new String[] {eventType, eventPackage};
    	
    	wpProviderOps.add(
    			ContentProviderOperation.newUpdate(getContentUriForAuthority(authority))
    			.withSelection(selection, selectionArgs)
    			.withValues(Provider.getContentValues(this))
    			.build()
    		);
	}
    
    public static final class Provider implements BaseColumns, IDataBaseColumns {
    
        public static final String TABLE_NAME = "events";
        public static final String CONTENT_TYPE_BASE =
            "vnd.android.cursor.dir/";
        public static final String CONTENT_TYPE_EXT = ".events";

        /**
         * Null fields are left out, so an update leaves those columns unchanged.
         */
        public static ContentValues getContentValues(ReportData entry) {
            ContentValues values = new ContentValues();
            if (entry.eventType != null) {
            	values.put(IDataBaseColumns.EVENT_TYPE, entry.eventType);
            }
            if (entry.eventPackage != null) {
            	values.put(IDataBaseColumns.EVENT_PACKAGE, entry.eventPackage);
            }
            if (entry.reportStatus != null) {
            	values.put(IDataBaseColumns.STATUS, entry.reportStatus);
            }
            // The stored timestamp is always the current time, not entry.timestamp.
            values.put(IDataBaseColumns.TIME_STAMP, System.currentTimeMillis());
            
            return values;
        }
        
        /**
         * A column missing from the cursor's projection leaves that field at its default, null or
         * 0.
         */
        public static ReportData fromCursor(Cursor c) {
        	ReportData entry = new ReportData();
        	int idx;
            if ((idx = c.getColumnIndex(IDataBaseColumns.EVENT_TYPE)) != -1) {
                entry.eventType = c.getString(idx);
            }
            if ((idx = c.getColumnIndex(IDataBaseColumns.EVENT_PACKAGE)) != -1) {
                entry.eventPackage = c.getString(idx);
            }
            if ((idx = c.getColumnIndex(IDataBaseColumns.STATUS)) != -1) {
            	entry.reportStatus = c.getString(idx);
            }
            if ((idx = c.getColumnIndex(IDataBaseColumns.TIME_STAMP)) != -1) {
                entry.timestamp = c.getLong(idx);
            }
        	
        	return entry;
        }
        
        public static String getSQLCreateTableStatement() {
            // Because _id is an INTEGER PRIMARY KEY, it aliases SQLite's rowid, so the row id
            // returned by an insert equals _id.
            return "CREATE TABLE IF NOT EXISTS " +
                TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                EVENT_TYPE + " TEXT, " +
                EVENT_PACKAGE + " TEXT, " +
                STATUS + " TEXT, " +
                TIME_STAMP + " INTEGER" +
                ");";
        }
        
        public static String getDeleteStatement() {
        	// Having no WHERE clause, it clears the whole table.
        	return "DELETE FROM " + TABLE_NAME;
		}
        
        public static Uri getContentUri (Context ctx) {
        	return Uri.parse("content://" + 
        			SDKConfig.getInstance(ctx).getDataProviderAuthority() + 
        			"/" + TABLE_NAME);
    	}
    }
    
    public static final Parcelable.Creator<ReportData> CREATOR =
    	new Parcelable.Creator<ReportData>() 
	{
		@Override
		public ReportData createFromParcel(Parcel source) {
			ReportData entry = null;
			try {
				entry = new ReportData(source);
			} catch (JSONException ex) {
				WPLog.e("PARCELABLE", "error constructing from Parcel", ex);
			}
			
			return entry;
		}
	
		@Override
		public ReportData[] newArray(int size) {
			return new ReportData[size];
		}
    };
     
}
