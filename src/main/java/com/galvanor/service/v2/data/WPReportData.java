/*
 * Holds one report row (event type, event package, status and time) and moves it to and from a
 * content provider table. Provider builds ContentValues for inserts and updates and rebuilds an
 * object from a Cursor. insertData and updateData hand those values to batch helpers inherited
 * from WPDataObject, together with the caller's WPProviderOperationsBatch.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galvanor.data.LocaliciousContentProvider;
import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.util.WPLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WPReportData extends WPDataObject {

	public String eventType;
	public String eventPackage;
	public String reportStatus;
	/**
	 * Filled only by Provider.fromCursor; getContentValues does not read it.
	 */
	public long timestamp;

	private static final String TAG = "WPReportData";

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("eventType: " + eventType + "\n");
		result.append("eventPackage: " + eventPackage + "\n");
		result.append("reportStatus: " + reportStatus + "\n");
		result.append("timestamp:" + timestamp + "\n");
		return result.toString();
	}

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {

	}

	@Override
	public void insertData(WPProviderOperationsBatch wpProviderOps) {
		WPLog.d(TAG, "inserting reports in batch");
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
				wpProviderOps);
	}

	@Override
	public void updateData(Context context,
			WPProviderOperationsBatch wpProviderOps) {

		// The update targets every row whose event type and package both equal this object's, so
		// those two fields act as the row's key.
		String selection = IDataBaseColumns.EVENT_TYPE + "=?" + " AND "
				+ IDataBaseColumns.EVENT_PACKAGE + "=?";
		String[] selectionArgs = new String[] { eventType, eventPackage };

		updateInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
				wpProviderOps, selection, selectionArgs);
	}

	/**
	 * List of database columns.
	 * 
	 */
	interface IDataBaseColumns {

		public static final String EVENT_TYPE = "event_type";
		public static final String EVENT_PACKAGE = "event_package";
		public static final String STATUS = "status";
		public static final String TIME_STAMP = "timestamp";

	}

	public static final class Provider implements BaseColumns, IDataBaseColumns {

		public static final String TABLE_NAME = "reportData";

		/**
		 * The path segment is the lowercased table name, so the URI ends in "/reportdata" under
		 * the provider's authority.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocaliciousContentProvider.AUTHORITY + "/"
				+ TABLE_NAME.toLowerCase());

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.galvanor.reportdata";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galvanor.reportdata";

		public static ContentValues getContentValues(WPReportData wpReport) {
			ContentValues values = new ContentValues();

			// A null field is left out of the values, so that column is absent from the insert or
			// update.
			if (wpReport.eventType != null) {
				values.put(EVENT_TYPE, wpReport.eventType);
			}
			if (wpReport.eventPackage != null) {
				values.put(EVENT_PACKAGE, wpReport.eventPackage);
			}
			if (wpReport.reportStatus != null) {
				values.put(STATUS, wpReport.reportStatus);
			}

			// The stored time is the moment the values are built, not the object's timestamp
			// field, so a row that is read back and written again gets a fresh time.
			values.put(TIME_STAMP, System.currentTimeMillis());

			return values;
		}

		public static WPReportData fromCursor(Cursor c) {
			WPReportData wpReport = new WPReportData();
			// Each column is looked up by name and read only when the cursor has it (index -1
			// means absent). A narrow projection leaves the other fields at their defaults: null
			// strings and timestamp 0.
			int idx = c.getColumnIndex(IDataBaseColumns.EVENT_TYPE);
			if (idx != -1) {
				wpReport.eventType = c.getString(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.EVENT_PACKAGE);
			if (idx != -1) {
				wpReport.eventPackage = c.getString(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.STATUS);
			if (idx != -1) {
				wpReport.reportStatus = c.getString(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.TIME_STAMP);
			if (idx != -1) {
				wpReport.timestamp = c.getLong(idx);
			}

			return wpReport;
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}
}
