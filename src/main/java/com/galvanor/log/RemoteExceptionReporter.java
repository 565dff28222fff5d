/*
 * Acts as an ACRA ReportSender. It copies every field of a crash report into name/value pairs and
 * passes them to Report.reportException with a listener that only logs the outcome. send returns
 * without waiting for the upload and never throws on failure.
 */
package com.galvanor.log;

import com.galvanor.service.Report;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.SearchListener;
import com.galvanor.service.data.ReportResult;
import com.galvanor.service.data.Result;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends ACRA's crash reports to the API as exceptions, one parameter for each report field.
 */
public class RemoteExceptionReporter implements ReportSender
{
    private static final String TAG = "RemoteExceptionReporter";

    private final SearchConfig mSearchConfig;

    public RemoteExceptionReporter(SearchConfig searchConfig)
    {
        mSearchConfig = searchConfig;
    }

    @Override
    public void send(CrashReportData report)
    {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        for (Map.Entry<ReportField, String> field : report.entrySet())
        {
            // Field names are lowercased enum names, for example STACK_TRACE becomes
            // "stack_trace".
            fields.add(new BasicNameValuePair(field.getKey().name().toLowerCase(), field.getValue()));
        }
        // The outcome is only logged. The refinement callback is left empty because a crash report
        // has nothing to refine.
        new Report(mSearchConfig).reportException(new SearchListener<ReportResult>() {
            @Override
            public void searchSucceeded(ArrayList<ReportResult> results)
            {
                WPLog.d(TAG, "crash report sent");
            }

            @Override
            public void searchFailed(int errorCode, Exception exception)
            {
                WPLog.w(TAG, "crash report not sent: " + exception);
            }

            @Override
            public void searchRequiresRefinement(ArrayList<Result> refinements, int refinementDirective)
            {
            }
        }, fields);
    }
}
