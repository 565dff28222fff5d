/*
 * Keeps a queue of analytics events as rows in the content provider and posts them to the event
 * endpoint. reportEvent stores a new row marked unreported, unless a row with the same type and
 * package already exists, and then calls sendReports. sendReports posts every unreported row
 * through a WPRequest that carries the row as its user data. The request callbacks read that row
 * back: a "success" reply marks it sent, and any other outcome leaves it unreported so a later
 * send retries it. mPosting is shared between sending and the callbacks and stops a row from being
 * posted twice while its request is open.
 */
package com.galvanor.service.v2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.galvanor.connection.WPRequest;
import com.galvanor.data.LocaliciousContentProvider;
import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.service.v2.data.WPBusinessListing;
import com.galvanor.service.v2.data.WPReportData;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventReporter implements WPRequest.WPRequestListener {
    
    /** TAG for logging */
    private static final String TAG = "EventReporter";

    public static final String EVENT_TYPE_DIRECTION = "direction";
    public static final String EVENT_TYPE_CLICK = "click";
    public static final String EVENT_TYPE_IMPRESSION = "imp";
    public static final String EVENT_TYPE_CALL = "call";
    public static final String EVENT_TYPE_REVIEW = "review";
    public static final String EVENT_TYPE_DESCRIPTION = "desc";
    public static final String EVENT_TYPE_CHECKIN = "checkin";
    public static final String EVENT_TYPE_ARRIVAL = "arrival";
    public static final String EVENT_TYPE_MAP = "map";
    public static final String EVENT_TYPE_SMS = "sms";


    private static final String STATUS_SENT = "sent";
    private static final String STATUS_UNREPORTED = "unreported";

    private Context mContext;
    /**
     * The type and package of each report whose post has no reply yet, so it is not posted again.
     */
    private final Set<String> mPosting = Collections.synchronizedSet(new HashSet<String>());
    private static EventReporter mReporter;

    private EventReporter(Context context) {
        mContext = context;
    }

    /**
     * Return the EventReporter singleton.
     *
     * @return the event reporter
     */
    public static EventReporter getInstance(Context context) {
        // The first call decides the Context. Later calls return the same instance and ignore the
        // Context they pass.
        if (mReporter == null) {
            mReporter = new EventReporter(context);
        }
        return mReporter;
    }

    public void reportEvent(String eventType, WPBusinessListing listing) {
        // Nothing is stored or sent when the listing does not support the event type. The package
        // is stored as its JSON string form.
        if (listing.eventSupported(eventType)) reportEvent(eventType, listing.eventPackage.toJSONString());
    }
    
    public void reportEvent(String eventType, String eventPackage) {
        WPLog.d(TAG,"Event reported: " + eventType + " for eventPackage:"+eventPackage);
        
        // The check matches rows of any status. A sent row therefore still blocks a repeat of the
        // same event until cleanupSentItems deletes it.
        if (!entryExists(eventType, eventPackage)) {
            WPLog.d(TAG, "entry does not exist.");
            WPProviderOperationsBatch providerOps = new WPProviderOperationsBatch();
            WPReportData report = new WPReportData();
            report.eventType = eventType;
            report.eventPackage = eventPackage;
            report.reportStatus = STATUS_UNREPORTED;
            report.insertData(providerOps);
            providerOps.execute(mContext, LocaliciousContentProvider.AUTHORITY);
            sendReports();
        } else {
            WPLog.d(TAG, "Entry already exists. No action taken.");
        }
    }

    public void checkForUnsentReportsAndCleanup() {
        // Sent rows are deleted before the send so that they are not posted again.
        cleanupSentItems();
        sendReports();
    }
        
    private void sendReports() {
        WPLog.d(TAG, "Sending all unreported reports.");
        ContentResolver existResolver = mContext.getContentResolver();
        String reportUrl;      
        WPRequest request;
        Cursor c = null;
        try {
            // Only unreported rows are picked up. Rows that were sent, or whose status was already
            // changed, are left out.
            c = existResolver.query(WPReportData.Provider.CONTENT_URI, null, "status='" + STATUS_UNREPORTED + "'", null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    WPReportData report = WPReportData.Provider.fromCursor(c);
                    // Set.add returns false when the key is already present. A row whose earlier
                    // post has no reply yet is therefore skipped and not posted a second time.
                    if (!mPosting.add(report.eventType + report.eventPackage)) continue;
                    // Event data is passed as null so it stays out of the URL. The package is sent
                    // as a POST parameter on the next lines.
                    reportUrl = BusinessSearchAPI.createReportEventURL(report.eventType, null);
                    request = new WPRequest(this, reportUrl, WPRequest.HttpRequestMethod.POST, null);
                    List<NameValuePair> eventPackageData = new ArrayList<NameValuePair>(1);
                    eventPackageData.add(new BasicNameValuePair(WPAPIVersion2.KEY_EVENT_DATA, report.eventPackage));
                    request.setPostParams(eventPackageData);
                    // The row travels with the request. requestDone and requestFailed use it to
                    // rebuild the mPosting key and to update the stored row.
                    request.setUserData(report);
                    request.process();
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
    }

    private void cleanupSentItems() {
        WPLog.d(TAG, "Cleaning up old send reports.");
        WPProviderOperationsBatch providerOps = new WPProviderOperationsBatch();
        String selection = "status = '" + STATUS_SENT + "'";
        providerOps.add(ContentProviderOperation.newDelete(WPReportData.Provider.CONTENT_URI)
                .withSelection(selection, null)
                .build()
        );
        providerOps.execute(mContext, LocaliciousContentProvider.AUTHORITY);
    }
    
    private boolean entryExists(String eventType, String eventPackage) {
        ContentResolver existResolver = mContext.getContentResolver();
        boolean exists = false;
        Cursor c = null;
        try {
            // bound arguments, since the event package is JSON and may contain quotes
            c = existResolver.query(WPReportData.Provider.CONTENT_URI, null, "event_type=? AND event_package=?",
                    new String[] { String.valueOf(eventType), String.valueOf(eventPackage) }, null);
            if (c != null && c.getCount() > 0) {
                exists = true;
            }
        } finally {
            if (c != null) c.close();
        }

        return exists;
    }
    
    @Override
    public void requestDone(WPRequest request) {
        String results = request.getResultsAsString();
        WPLog.d(TAG, "requestDone:" + results);
        WPReportData posted = (WPReportData)request.getUserData();
        // The key is freed before the reply is parsed. If parsing throws, or the reply is not a
        // success, the row stays unreported and its key is free again, so the next sendReports
        // posts it once more.
        mPosting.remove(posted.eventType + posted.eventPackage);
        try {
            JSONObject json = (JSONObject)new JSONTokener(results).nextValue();
            String resultType = json.getJSONObject("result").getString("type");
            // Only a result type of exactly "success" marks the row sent. Any other type leaves
            // the row unreported.
            if (resultType.equals("success")) {
                WPReportData report = (WPReportData)request.getUserData();
                report.reportStatus = STATUS_SENT;
                WPProviderOperationsBatch providerOps = new WPProviderOperationsBatch();
                report.updateData(mContext, providerOps);
                providerOps.execute(mContext, LocaliciousContentProvider.AUTHORITY);
            }
        } catch (Exception e) {
            WPLog.d(TAG, "Report event failed: " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void requestFailed(WPRequest request, Exception e) {
        WPReportData posted = (WPReportData)request.getUserData();
        // A failed request only frees the key. The row stays unreported and is retried by a later
        // reportEvent or checkForUnsentReportsAndCleanup.
        mPosting.remove(posted.eventType + posted.eventPackage);
    }
}
