/*
 * Checks the services that send data to the ApiServer or read from it outside of search: fetching
 * and caching the app configuration, submitting usage counts, and event, message and exception
 * reports, including crash reports. Each test counts what the server has already recorded before
 * acting, then waits for the lists to grow, so results left over from other tests in the same run
 * don't matter.
 */
package com.galvanor.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.log.RemoteExceptionReporter;
import com.galvanor.service.data.Configuration;
import com.galvanor.service.data.ReportResult;
import com.galvanor.stub.ApiServer;
import com.galvanor.util.PreferenceUtil;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndReportTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Waits until the list holds at least count entries; ">=" tolerates more arriving from other
     * work.
     */
    private static void awaitCount(final java.util.List<?> list, final int count) throws Exception
    {
        Api.await(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return list.size() >= count;
            }
        });
    }

    @Test
    public void configIsReadKeptInPreferencesAndCachedByItsPolicy() throws Exception
    {
        Api.Answer<Configuration> answer = new Api.Answer<Configuration>();
        new ConfigUtil(Api.config()).getAppConfig(answer);
        Configuration config = answer.await().results.get(0);
        assertEquals("26000000,35000000,66000000,144006000,", config.popularCategories.id);
        assertEquals("seattle", config.splashScreenLocations[0].name);
        // Besides answering the listener, fetching the config saves its values into preferences,
        // here 600 under "max_seconds_biz_search".
        assertEquals(600, PreferenceUtil.forContext(context).getIntForKey("max_seconds_biz_search", 0));

        // The config's cache policy (a day, one entry) answers the next call at once, from the cache.
        Api.Answer<Configuration> again = new Api.Answer<Configuration>();
        new ConfigUtil(Api.config()).getAppConfig(again);
        // There is no await before reading results, so this passes only if the answer was
        // delivered during the call itself.
        assertEquals("Pizza", again.results.get(0).pickerCategories[0].name);
    }

    @Test
    public void usageCountsReachTheServerWithTheUsageReportAndAreReset() throws Exception
    {
        ApiServer server = Api.server();
        UsageMonitor.registerUsage(context, "bs_rq");
        // Counting the existing reports first lets the check read only the report this test sends.
        int before = server.usageReports.size();
        new ConfigUtil(Api.config()).submitUsageReport(new Api.Answer<Configuration>());
        awaitCount(server.usageReports, before + 1);
        // The usage report pairs the registered key with its count, here "bs_rq.1" for one use.
        assertEquals("bs_rq.1", server.usageReports.get(before));
        Api.await(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                // After the report is sent, the stored usage counts are cleared, leaving an empty
                // usage string.
                return UsageMonitor.getUsageString(context).isEmpty();
            }
        });
    }

    @Test
    public void eventsAreReportedOnceEachExceptionsAndMessagesReachTheServer() throws Exception
    {
        ApiServer server = Api.server();
        int events = server.events.size();
        EventReporter reporter = EventReporter.getInstance(Api.config());
        reporter.reportEvent("click", "{\"listing_id\":\"b100\"}");
        awaitCount(server.events, events + 1);
        // The identical event is sent again; after waiting 300 ms, the server count must still
        // show one new event, so the repeat is never posted.
        reporter.reportEvent("click", "{\"listing_id\":\"b100\"}");
        Thread.sleep(300);
        assertEquals(events + 1, server.events.size());
        assertEquals("click", server.events.get(events).get("type"));
        // The event data reaches the server wrapped in a JSON array.
        assertEquals("[{\"listing_id\":\"b100\"}]", server.events.get(events).get("event_data"));

        Api.Answer<ReportResult> message = new Api.Answer<ReportResult>();
        new Report(Api.config()).reportClientMessage(message, "wrong_listing", "b100: closed");
        message.await();
        // The newest message on the server must carry the text just reported.
        assertEquals("b100: closed", server.messages.get(server.messages.size() - 1).get("message"));

        Api.Answer<ReportResult> exception = new Api.Answer<ReportResult>();
        new Report(Api.config()).reportException(exception,
                Collections.<NameValuePair>singletonList(new BasicNameValuePair("stack_trace", "java.lang.Error")));
        exception.await();
        assertEquals("java.lang.Error", server.exceptions.get(server.exceptions.size() - 1).get("stack_trace"));
    }

    @Test
    public void crashReportsAreSentWithTheirFields() throws Exception
    {
        ApiServer server = Api.server();
        int before = server.exceptions.size();
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        report.put(ReportField.PHONE_MODEL, "robolectric");
        // Crash report fields reach the server under lower-case keys, so STACK_TRACE arrives as
        // "stack_trace" and PHONE_MODEL as "phone_model".
        new RemoteExceptionReporter(Api.config()).send(report);
        awaitCount(server.exceptions, before + 1);
        assertEquals("java.lang.IllegalStateException: boom", server.exceptions.get(before).get("stack_trace"));
        assertEquals("robolectric", server.exceptions.get(before).get("phone_model"));
    }
}
