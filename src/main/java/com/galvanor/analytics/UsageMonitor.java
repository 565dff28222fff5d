/*
 * Keeps one integer counter for each usage code in a private preferences file. The same file also
 * holds the time of the last report. registerUsage increments a counter, getUsageString turns all
 * counters into a URL parameter, and resetUsage clears them once they were sent. Every reader goes
 * through counts(), which leaves out the report time, so that entry is never sent and never
 * cleared with the counters.
 */
package com.galvanor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts how often the app's features are used, by usage code, until the counts are sent to the
 * API with the next request.
 */
public class UsageMonitor
{
    private static final String USAGE_PREFS = "usage_monitor";
    private static final String LAST_REPORT_TIME = "last_usage_report_time";

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(USAGE_PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void registerUsage(Context context, String code)
    {
        SharedPreferences prefs = prefs(context);
        // Reading, incrementing and committing happen under the class lock, so two concurrent
        // calls for one code cannot both write the same count. A code seen for the first time
        // starts from 0 and is stored as 1.
        prefs.edit().putInt(code, prefs.getInt(code, 0) + 1).commit();
    }

    public static void registerUsage(Context context, int code)
    {
        registerUsage(context, String.valueOf(code));
    }

    private static TreeMap<String, Object> counts(Context context)
    {
        // The TreeMap sorts the codes alphabetically, which fixes the order of the URL parameter.
        // The report-time key is removed because it shares the file with the counters.
        TreeMap<String, Object> counts = new TreeMap<String, Object>(prefs(context).getAll());
        counts.remove(LAST_REPORT_TIME);
        return counts;
    }

    /**
     * @return "" when nothing was used since the last reset, else the counts as a URL parameter,
     *         such as "&usage=bs_rq.2,pv_mm.1"
     */
    public static synchronized String getUsageString(Context context)
    {
        StringBuilder usage = new StringBuilder();
        for (Map.Entry<String, Object> count : counts(context).entrySet())
        {
            // The first entry opens the parameter and each later one adds a comma. Example: counts
            // {pv_mm=1, bs_rq=2} give "&usage=bs_rq.2,pv_mm.1".
            usage.append(usage.length() == 0 ? "&usage=" : ",").append(count.getKey()).append('.').append(count.getValue());
        }
        return usage.toString();
    }

    /**
     * Forgets the counts once they were sent.
     */
    public static synchronized void resetUsage(Context context)
    {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Only counter keys are removed, so the last report time survives the reset.
        for (String code : counts(context).keySet())
        {
            editor.remove(code);
        }
        editor.commit();
    }

    public static void resetLastUsageReportTime(Context context)
    {
        prefs(context).edit().putLong(LAST_REPORT_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * @return the counts and the time of the last usage report, for the log
     */
    public static String getDebugUsageString(Context context)
    {
        return counts(context) + " last report: " + prefs(context).getLong(LAST_REPORT_TIME, 0);
    }
}
