/*
 * Records business events as rows in a content provider and sends each one to the server through
 * Report. Each row's status moves through unreported, sending and sent. reportEvent works on one
 * background thread: it inserts a row only when none exists for that event type and package, marks
 * it sending and submits it, and the reply sets it to sent or back to unreported. When the
 * singleton is created it deletes sent rows, returns rows left in sending to unreported, and sends
 * unreported rows one at a time, each success starting the next. Since rows are deleted only at
 * creation, a pair is recorded at most once while its row exists.
 */
package com.galvanor.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galvanor.provider.ProviderOperationsBatch;
import com.galvanor.provider.ReportData;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.ReportResult;
import com.galvanor.service.data.Result;
import com.galvanor.util.SDKConfig;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EventReporter {
	private static final String TAG = "EventReporter";
	
	private static final String STATUS_SENDING = "sending";
	private static final String STATUS_SENT = "sent";
	private static final String STATUS_UNREPORTED = "unreported";

	private SearchConfig mSearchConfig;
	/**
	 * With a core size of 0, a maximum of 1 and an unbounded queue, tasks wait in the queue and
	 * run in order on at most one thread, which ends after 60 idle seconds. So no two reportEvent
	 * tasks run their check and insert at once.
	 */
	private static final ExecutorService REPORT_THREAD = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * These values are stored in the event_type column and passed to Report.reportEvent.
	 */
	public static final String EVENT_TYPE_IMPRESSION = "imp";
	public static final String EVENT_TYPE_CLICK = "click";
	public static final String EVENT_TYPE_DIRECTION = "direction";
	public static final String EVENT_TYPE_CALL = "call";
	public static final String EVENT_TYPE_MAP = "map";
	public static final String EVENT_TYPE_SMS = "sms";
	public static final String EVENT_TYPE_CHECKIN = "checkin";
	public static final String EVENT_TYPE_REVIEW = "review";
	public static final String EVENT_TYPE_SAVE_TO_ADDRESSBOOK = "save_pb";
	public static final String EVENT_TYPE_ARRIVAL = "arrival";
	public static final String EVENT_TYPE_DESCRIPTION = "desc";
	
	private EventReporter(SearchConfig config) {
		mSearchConfig = config;
		checkForUnsentReportsAndCleanup();
	}
	
	
	private static EventReporter mReporter = null;
	
	/**
	 * The check is unsynchronized, and the config from the first call is kept. Configs from later
	 * calls are ignored.
	 */
	public static EventReporter getInstance(SearchConfig config) {
		if (mReporter == null) {
			mReporter = new EventReporter(config);
		}
		return mReporter;
	}
	
	
	
	public void reportEvent(String eventType, BusinessListing business) {
		// Events the listing does not support are dropped without any row or log entry.
		if (business.eventSupported(eventType)) {
			reportEvent(eventType, business.eventPackage);
		}
	}
	
	public void reportEvent(String eventType, String eventPackage) {	
		
		final String event = eventType;
		final String eventpkg = eventPackage;
		
		// One thread at a time checks for the pair's row and inserts it.
		REPORT_THREAD.execute(new Runnable() {
			public void run() {
				WPLog.d(TAG, "Event reported: " + event + " for eventPackage:" + eventpkg);
				// A row in any status blocks the insert, so a pair already marked sent stays
				// blocked until cleanupSentItems runs when an instance is created.
				if (!entryExists(event, eventpkg)) {
					WPLog.d(TAG, "entry does not exist.");
					ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
					ReportData report = new ReportData();
					report.eventType = event;
					report.eventPackage = eventpkg;
					report.reportStatus = STATUS_UNREPORTED;	
					// The insert batch executes before sendReportNow, so the row exists when its
					// status is updated to sending.
					report.insertData(mSearchConfig.context, providerOps);
					providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
					
					sendReportNow(report);
				} else {
					WPLog.d(TAG, "Entry already exists. No action taken.");
				}
			}
		});
		
	}
	
	
	
	private void checkForUnsentReportsAndCleanup() {
		// Sent rows are deleted first, then leftover sending rows become unreported, so
		// sendAllUnsentReports also picks them up. All of this runs on the constructor's calling
		// thread, not REPORT_THREAD.
		cleanupSentItems();
		// No reply of an earlier run comes to this one, so the rows it left sending are sent again.
		ContentValues unreported = new ContentValues();
		unreported.put("status", STATUS_UNREPORTED);
		String authority = SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority();
		ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
		providerOps.add(ContentProviderOperation.newUpdate(ReportData.getContentUriForAuthority(authority))
				.withSelection("status = ?", new String[] { STATUS_SENDING }).withValues(unreported).build());
		providerOps.execute(mSearchConfig.context, authority);
		sendAllUnsentReports();
	}
	
	
	private void sendReportNow(ReportData report) {
		final ReportData finReport = report;

		ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
		// The row is marked sending before submission, so if no reply ever arrives, the next
		// instance's constructor resets it and sends it again.
		finReport.reportStatus = STATUS_SENDING;	
		finReport.updateData(mSearchConfig.context, providerOps);
		providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
	
		Report reporter = new Report(mSearchConfig);
		reporter.reportEvent(new SearchListener<ReportResult>() {
			@Override
			public void searchSucceeded(ArrayList<ReportResult> results) {
				WPLog.d(TAG, "Reporting succeeded for (" + finReport.toString() + ")");
				
				ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
				finReport.reportStatus = STATUS_SENT;
				finReport.updateData(mSearchConfig.context, providerOps);
				providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
			
				
			}
			
			@Override
			public void searchRequiresRefinement(ArrayList<Result> results, int refinementType) { } //not used

			@Override
			public void searchFailed(int errorCode, Exception e) {
				WPLog.d(TAG, "Reporting failed, error code:" + errorCode + " exception:" + e.toString());
				
				ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
				// Failure returns the row to unreported without retrying it. It is resent only by
				// sendAllUnsentReports in a later instance.
				finReport.reportStatus = STATUS_UNREPORTED;
				finReport.updateData(mSearchConfig.context, providerOps);
				providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
			}
		}, 
		finReport.eventType, finReport.eventPackage);

	}
	
	
	/**
	 * Sends only the first unreported row per call. Its success callback marks it sent and calls
	 * this method again. With three unreported rows, each success leaves one fewer, until the
	 * query finds none. A failure ends the chain, and the remaining rows wait for the next
	 * instance.
	 */
	private void sendAllUnsentReports() {
		Cursor c = null;
		ContentResolver existResolver = mSearchConfig.context.getContentResolver();
		try {
			String authority = SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority();
			Uri source = ReportData.getContentUriForAuthority(authority);
			c = existResolver.query(source, null, "status='" + STATUS_UNREPORTED + "'", null, null);
			if (c != null && c.getCount() > 0) {
				WPLog.d(TAG, "Sending an unreported report.");
				
				c.moveToFirst();
				
				final ReportData report = ReportData.Provider.fromCursor(c);
				
				ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
				report.reportStatus = STATUS_SENDING;
				report.updateData(mSearchConfig.context, providerOps);
				providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
		
				Report reporter = new Report(mSearchConfig);
				reporter.reportEvent(new SearchListener<ReportResult>() {

					@Override
					public void searchFailed(int errorCode, Exception exception) {
						
						WPLog.d(TAG, "Reporting failed, error code:" + errorCode + " exception:" + exception.toString());
						
						ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
						report.reportStatus = STATUS_UNREPORTED;
						report.updateData(mSearchConfig.context, providerOps);
						providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
					}

					@Override
					public void searchRequiresRefinement(ArrayList<Result> results, int refinementType) { } // not used

					@Override
					public void searchSucceeded(ArrayList<ReportResult> results) {
						WPLog.d(TAG, "Reporting succeeded for (" + report.toString() + ")");
						
						ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
						report.reportStatus = STATUS_SENT;

						report.updateData(mSearchConfig.context, providerOps);
						providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
						
						// The row is marked sent before re-querying, so the just-sent row no
						// longer matches the unreported filter.
						sendAllUnsentReports();
					}
					
				}, report.eventType, report.eventPackage);

			}
		} finally {
			if (c != null) 
				c.close();
		}
	}


	/**
	 * Every sent row is deleted, which lets those event type and package pairs be inserted and
	 * reported again.
	 */
	private void cleanupSentItems() {
		WPLog.d(TAG, "Cleaning up old send reports.");
		ProviderOperationsBatch providerOps = new ProviderOperationsBatch();
		String selection = "status = '" + STATUS_SENT + "'";
		String authority = SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority();
		providerOps.add(ContentProviderOperation.newDelete(ReportData.getContentUriForAuthority(authority)).withSelection(selection, null).build());
		providerOps.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
	}
	
	private boolean entryExists(String eventType, String eventPackage) {
		Cursor c = null;
		boolean ret = false;
		ContentResolver existResolver = mSearchConfig.context.getContentResolver();
		try {
			String authority = SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority();
			Uri source = ReportData.getContentUriForAuthority(authority);
			c = existResolver.query(source, null, "event_type=? AND event_package=?",
					new String[] { String.valueOf(eventType), String.valueOf(eventPackage) }, null);
			if (c != null && c.getCount() > 0) {
				ret = true;
			}
		} finally {
			if (c != null) 
				c.close();
		}
		
		return ret;
	}
	
	//for unit tests only
	public void unitTestClearAll() {
		// Deletes every report row regardless of status.
		String authority = SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority();
		ProviderOperationsBatch batch = new ProviderOperationsBatch();
		batch.add(ContentProviderOperation.newDelete(ReportData.getContentUriForAuthority(authority)).build());
		batch.execute(mSearchConfig.context, SDKConfig.getInstance(mSearchConfig.context).getDataProviderAuthority());
	}
}
