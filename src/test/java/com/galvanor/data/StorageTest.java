/*
 * Robolectric tests of the library's storage: the app's content provider, the SDK provider fed
 * through an operations batch, the response cache's age and size limits, usage counters, the
 * preference wrappers, the bundled auto-suggest database, background cleanup of cached listings,
 * and the TSV-to-SQL schema tool. All share the Robolectric application and its content resolver,
 * and most read results back with resolver queries. Some waits are real: the cache test sleeps
 * past an entry's age, and the cleanup test polls until the background work finishes.
 */
package com.galvanor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.provider.CacheManager;
import com.galvanor.provider.ProviderOperationsBatch;
import com.galvanor.provider.ReportData;
import com.galvanor.service.v2.data.WPBusinessListing;
import com.galvanor.util.LibPreferenceUtil;
import com.galvanor.util.PreferenceUtil;
import com.galvanor.util.SDKConfig;
import com.galvanor.util.WPLibPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    /**
     * Robolectric gives each test a fresh application, so providers and preferences start empty;
     * usage test relies on this.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Counts the rows a query returns and closes the cursor; an empty args array becomes null, so
     * selections without placeholders work.
     */
    private int count(Uri uri, String selection, String... args)
    {
        Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void appDataProviderInsertsQueriesAndDeletesThroughItsUris()
    {
        // The table is reached by its path under the provider's authority; insert returns the new
        // row's own uri, which the query then reads directly.
        Uri locations = Uri.parse("content://" + LocaliciousContentProvider.AUTHORITY + "/location");
        ContentValues values = new ContentValues();
        values.put("name", "Kennydale");
        values.put("business_key", "s1b1");
        Uri row = resolver.insert(locations, values);
        Cursor c = resolver.query(row, new String[] { "name" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Kennydale", c.getString(0));
        c.close();
        // Deleting by business_key removes exactly one row and leaves the table empty.
        assertEquals(1, resolver.delete(locations, "business_key = ?", new String[] { "s1b1" }));
        assertEquals(0, count(locations, null));
    }

    @Test
    public void eventsAreKeptInTheSdkProviderThroughABatch() throws Exception
    {
        ReportData report = new ReportData();
        report.eventType = "click";
        report.eventPackage = "[{\"listing_id\":\"b1\"}]";
        report.reportStatus = "pending";
        ProviderOperationsBatch batch = new ProviderOperationsBatch();
        // insertData only adds an operation to the batch; nothing is stored until execute runs the
        // batch against the SDK's provider authority.
        report.insertData(context, batch);
        batch.execute(context, SDKConfig.getInstance(context).getDataProviderAuthority());

        Cursor c = resolver.query(ReportData.Provider.getContentUri(context), null, null, null, null);
        assertTrue(c.moveToFirst());
        ReportData stored = ReportData.Provider.fromCursor(c);
        c.close();
        assertEquals("click", stored.eventType);
        assertEquals("pending", stored.reportStatus);
        // The timestamp must read back as the full millisecond time, within a minute of now; a
        // cut-down value would look far older.
        assertTrue("the time written is read back whole", System.currentTimeMillis() - stored.timestamp < 60000);
    }

    @Test
    public void responseCacheHitsUntilItsAgeAndKeepsItsNewestEntries() throws Exception
    {
        CacheManager cache = CacheManager.getInstance(context);
        // For type 901, the arguments 1 and 2 give entries a one-second life and keep at most two
        // of them, as the assertions below show.
        cache.setCachingPolicy(901, 1, 2);
        cache.addEntryToCache(901, "/a", "A");
        assertEquals("A", cache.getEntryFromCache(901, "/a"));
        cache.addEntryToCache(901, "/b", "B");
        cache.addEntryToCache(901, "/c", "C");
        // Adding /c as the third entry evicts /a, the oldest one.
        assertNull("the oldest entry past the limit is dropped", cache.getEntryFromCache(901, "/a"));
        assertEquals("C", cache.getEntryFromCache(901, "/c"));

        // Sleeps just past the one-second age, so /c, stored less than a second earlier, has now
        // expired.
        Thread.sleep(1100);
        assertNull("an entry past its age is a miss", cache.getEntryFromCache(901, "/c"));

        // Type 902 has no policy, so the add is ignored and the lookup misses.
        cache.addEntryToCache(902, "/a", "A");
        assertNull("a type without a policy is not cached", cache.getEntryFromCache(902, "/a"));
    }

    @Test
    public void usageCountsBecomeAUrlParameterUntilReset()
    {
        // With no usage yet the parameter is the empty string, not a bare "&usage=".
        assertEquals("", UsageMonitor.getUsageString(context));
        UsageMonitor.registerUsage(context, "bs_rq");
        UsageMonitor.registerUsage(context, "bs_rq");
        // Usage can be named or numbered; each appears with its count after a dot, here 16 once
        // and bs_rq twice, joined by commas.
        UsageMonitor.registerUsage(context, 16);
        assertEquals("&usage=16.1,bs_rq.2", UsageMonitor.getUsageString(context));
        // Resets both the last report time and the counts before checking that the string is empty
        // again.
        UsageMonitor.resetLastUsageReportTime(context);
        UsageMonitor.resetUsage(context);
        assertEquals("", UsageMonitor.getUsageString(context));
    }

    @Test
    public void preferencesKeepConfigValuesTokensAndPromptCounts()
    {
        PreferenceUtil prefs = PreferenceUtil.forContext(context);
        // Staged only: a new wrapper still reads the default 1 until commitChanges writes the
        // value.
        prefs.setIntForKey("max_seconds_config", 60);
        assertEquals(1, PreferenceUtil.forContext(context).getIntForKey("max_seconds_config", 1));
        prefs.commitChanges();
        assertEquals(60, PreferenceUtil.forContext(context).getIntForKey("max_seconds_config", 1));

        // The token setter commits at once, so a new wrapper reads the token straight back.
        WPLibPreferenceUtil.forContext(context).setAuthenticationToken("0123456789abcdef0123456789abcdef");
        assertEquals("0123456789abcdef0123456789abcdef", WPLibPreferenceUtil.forContext(context).getAuthenticationToken());
        // Writing an empty token reads back as null, which is how sign-out is stored.
        WPLibPreferenceUtil.forContext(context).setAuthenticationToken("");
        assertNull("signed out", WPLibPreferenceUtil.forContext(context).getAuthenticationToken());

        // Values written through AppPreferenceUtil read back through LibPreferenceUtil, so the two
        // share one store.
        AppPreferenceUtil.getInstance(context).incrementBringToForegroundCount();
        AppPreferenceUtil.getInstance(context).setSeenRateDialog(true);
        assertEquals(1, LibPreferenceUtil.getInstance(context).getBringToForegroundCount());
        assertTrue(LibPreferenceUtil.getInstance(context).getSeenRateDialog());
    }

    @Test
    public void autoSuggestDatabaseSuggestsPlacesAndBusinessesAndKeepsTypedTerms() throws Exception
    {
        // Creates the bundled database first; its rows give two places matching the full-text
        // prefix "down*" and two businesses matching "ban*".
        new WPAutoSuggestContentProvider.DatabaseHelper(context).createDataBase();
        assertEquals(2, count(WPLocationAutoSuggest.Provider.getContentUri(), "name MATCH ?", "down*"));
        assertEquals(2, count(WPBusinessAutoSuggest.Provider.getContentUri(), "business_name MATCH ?", "ban*"));

        // Suggestion calls take an activity; removeUserInputBusinessSuggestion drops the typed
        // "sushi" but keeps bundled names such as "Golden Dragon".
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(WPBusinessAutoSuggest.isSuggestionAvailable(activity, "sushi"));
        WPBusinessAutoSuggest.addBusinessSuggestion(activity, "sushi");
        assertTrue(WPBusinessAutoSuggest.isSuggestionAvailable(activity, "sushi"));
        WPBusinessAutoSuggest.removeUserInputBusinessSuggestion(activity);
        assertFalse(WPBusinessAutoSuggest.isSuggestionAvailable(activity, "sushi"));
        assertTrue(WPBusinessAutoSuggest.isSuggestionAvailable(activity, "Golden Dragon"));
        // The bundled neighborhood nearest the given point is "Downtown".
        assertEquals("Downtown", WPAutoSuggestContentProvider.getNearestNeighborhood(context, 47.4797, -122.2079).name);
    }

    @Test
    public void cleanupKeepsTheLatestAndSavedSearchesAndRecentListings() throws Exception
    {
        // Four listings, each under its own search id; only "viewed" is marked as recently viewed.
        WPProviderOperationsBatch batch = new WPProviderOperationsBatch();
        for (String search : new String[] { "old", "saved", "viewed", "latest" })
        {
            WPBusinessListing listing = new WPBusinessListing();
            listing.fromJSON(new JSONObject("{\"uid\":\"u-" + search + "\",\"business_name\":\"" + search + "\"}"));
            listing.searchID = search;
            listing.recentViewed = search.equals("viewed") ? 1 : 0;
            listing.insertData(batch);
        }
        batch.execute(context, LocaliciousContentProvider.AUTHORITY);
        // Marks "saved" as a saved search, which the cleanup must keep.
        WPCacheManager.addSearchIdToSavedList("saved");

        // Records the thread that asks the wrapped context for its resolver, to show the cleanup
        // ran off the test thread.
        final Thread[] cleaner = new Thread[1];
        WPCacheManager.cleanupBusinessData(new ContextWrapper(context)
        {
            @Override
            public ContentResolver getContentResolver()
            {
                cleaner[0] = Thread.currentThread();
                return super.getContentResolver();
            }
        });
        StringBuilder kept = new StringBuilder();
        // The cleanup runs in the background, so the test polls every 50 ms for up to five seconds
        // until the sorted search ids read "latest saved viewed ", meaning only "old" was removed.
        for (long end = System.currentTimeMillis() + 5000; !kept.toString().equals("latest saved viewed ")
                && System.currentTimeMillis() < end; Thread.sleep(50))
        {
            kept.setLength(0);
            Cursor c = resolver.query(WPBusinessListing.Provider.CONTENT_URI, new String[] { "search_id" }, null, null, "search_id");
            while (c.moveToNext())
            {
                kept.append(c.getString(0)).append(' ');
            }
            c.close();
        }
        assertEquals("latest saved viewed ", kept.toString());
        assertNotSame("the cleanup runs in the background", Thread.currentThread(), cleaner[0]);
        // Clears the saved list so that "saved" doesn't carry into other tests.
        WPCacheManager.clearSavedSearchIdList();
    }

    @Test
    public void schemaCreatorTurnsATsvIntoSqlAndExplainsItsUsage() throws Throwable
    {
        // One TSV row whose name has an apostrophe, to check that the tool doubles quotes in the
        // SQL.
        File tsv = File.createTempFile("cities", ".tsv");
        FileWriter writer = new FileWriter(tsv);
        writer.write("O'Fallon\tMO\tUS\t38.81\t-90.69\tcity_9\n");
        writer.close();
        // The tool prints its SQL to System.out, so output is captured and the original stream is
        // restored in finally, even if the tool throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // Three runs: a valid location run, one without a type that prints the usage line, and
            // one with an unknown type that prints a mismatch message.
            WPAutoSuggestSchemaCreator.main(new String[] { tsv.getPath(), "location" });
            WPAutoSuggestSchemaCreator.main(new String[] { tsv.getPath() });
            WPAutoSuggestSchemaCreator.main(new String[] { tsv.getPath(), "people" });
        }
        finally
        {
            System.setOut(out);
        }
        String sql = printed.toString();
        assertTrue(sql, sql.startsWith("CREATE VIRTUAL TABLE locationAutoSuggest using fts3("));
        // The row becomes values with the id first, then "name, state", the name and state apart,
        // a 1, and the two coordinates, each quote doubled.
        assertTrue(sql, sql.contains("VALUES ('city_9', 'O''Fallon, MO', 'O''Fallon', 'MO', 1, 38.81, -90.69 );"));
        assertTrue(sql, sql.contains("usage: WPAutoSuggestSchemaCreator [filename] [location|business]"));
        assertTrue(sql, sql.contains("people does not match expected parameter"));
    }
}
