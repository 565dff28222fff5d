package com.galvanor.service.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.galvanor.connection.WPRequest;
import com.galvanor.service.Api;
import com.galvanor.service.v2.data.WPBusinessListing;
import com.galvanor.service.v2.data.WPBusinessSearchResult;
import com.galvanor.service.v2.data.WPDataObject;
import com.galvanor.stub.ApiServer;
import com.galvanor.util.SDKConfig;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetrieverTest implements WPDataRetriever.WPDataRetrieverListener, WPRequest.WPRequestListener
{
    private final Context context = RuntimeEnvironment.getApplication();
    private WPDataObject[] results;
    private Integer error;
    private WPRequest done;

    @Before
    public void setUpClient()
    {
        Api.server();
        WPAPIVersion2 api = WPAPIVersion2.getInstance();
        api.setClientID(Api.CLIENT_ID);
        api.setClientSecret(Api.SECRET);
        api.setDeviceID("test-device");
        api.setBaseURL(SDKConfig.getInstance(context).getBaseURL());
    }

    private void await(final Callable<Boolean> condition) throws Exception
    {
        Api.await(condition);
    }

    /**
     * Turns true at the first callback of any kind, so a failure ends the wait as surely as a
     * success does; tests that expect success therefore also assert that error is null.
     */
    private final Callable<Boolean> answered = new Callable<Boolean>() {
        @Override
        public Boolean call()
        {
            return results != null || error != null || done != null;
        }
    };

    @Override
    public void retrieveDone(WPDataObject[] results, Object userData)
    {
        this.results = results;
    }

    @Override
    public void retrieveFailed(int errorType, Exception e, Object userData)
    {
        this.error = errorType;
    }

    @Override
    public void requestDone(WPRequest request)
    {
        done = request;
    }

    @Override
    public void requestFailed(WPRequest request, Exception exception)
    {
        // -1 marks a failed WPRequest, kept apart from the retriever's own error types.
        error = -1;
    }

    @Test
    public void listingsAreRetrievedAndStoredInTheAppProvider() throws Exception
    {
        // The wait below ends when retrieveDone hands over the parsed search; the listings must
        // also land in the content provider, which the query further down checks.
        new WPDataRetriever(this, context).getBusinessListings(BusinessSearchAPI.createBusinessListingsURL(null, "taqueria",
                "Renton, WA", null, null, null, BusinessSearchAPI.SORT_BY_DISTANCE, 1, null, null, null, null, 10));
        await(answered);
        WPBusinessSearchResult result = (WPBusinessSearchResult) results[0];
        assertEquals("El Camino Taqueria", result.premiumListings[0].businessName);
        assertNull(error);

        // Reads the name column of the row whose key is b103, the listing's uid, straight from the
        // provider.
        Cursor c = context.getContentResolver().query(WPBusinessListing.Provider.CONTENT_URI, new String[] { "name" }, "key = ?",
                new String[] { "b103" }, null);
        c.moveToFirst();
        assertEquals("El Camino Taqueria", c.getString(0));
        c.close();
    }

    @Test
    public void ambiguousPlacesFailWithTheirOwnError() throws Exception
    {
        // The server answers "ambiguous location" only when a where matches more than one place,
        // so this relies on Downtown being such a name in its data.
        new WPDataRetriever(this, context).getNeighborhoods(BusinessSearchAPI.createNeighborhoodsURL("Downtown"));
        await(answered);
        assertEquals(WPDataRetriever.ERROR_AMBIGUOUS_LOCATION, (int) error);
    }

    @Test
    public void exceptionsAndMessagesAreLoggedAndEventsSent() throws Exception
    {
        ApiServer server = Api.server();
        // The server is shared by every test and keeps all it receives, so the count taken first
        // is the index where this report lands.
        int exceptions = server.exceptions.size();
        LoggingAPI.createExceptionReportRequest(this,
                Collections.<NameValuePair>singletonList(new BasicNameValuePair("stack_trace", "v2 trace"))).process();
        await(answered);
        assertEquals("v2 trace", server.exceptions.get(exceptions).get("stack_trace"));

        // Cleared so the next wait stops on the second request's completion, not the first one's.
        done = null;
        LoggingAPI.createClientMessageRequest(this,
                Collections.<NameValuePair>singletonList(new BasicNameValuePair("message", "hello"))).process();
        await(answered);
        assertEquals("hello", server.messages.get(server.messages.size() - 1).get("message"));

        final int events = server.events.size();
        // reportEvent takes no listener, so the waits watch the server's event list instead.
        EventReporter.getInstance(context).reportEvent("map", "[{\"listing_id\":\"b117\"}]");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return server.events.size() > events;
            }
        });
        assertEquals("map", server.events.get(events).get("type"));

        EventReporter.getInstance(context).reportEvent("call", "[{\"listing_id\":\"b117\"}]");
        EventReporter.getInstance(context).reportEvent("sms", "[{\"listing_id\":\"b117\"}]");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return server.events.size() >= events + 3;
            }
        });
        // Once three events are in, the pause and the main-looper idle let any repeated post
        // arrive, so the exact count below catches duplicates.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("each event is posted once", events + 3, server.events.size());
    }

    @Test
    public void aRefusedCheckInLeavesTheRetrieverFreeForTheNextRequest() throws Exception
    {
        // A one-element array, so the anonymous listener can set the flag.
        final boolean[] refused = new boolean[1];
        WPDataRetriever retriever = new WPDataRetriever(this, context);
        // The token is not one the server handed out at /auth/login, so the check-in answers
        // Unauthorized Access, which must reach onAuthenticationFailure.
        retriever.checkin(BusinessSearchAPI.createLocationCheckinURL("b100", "0123456789abcdef0123456789abcdef", 47.4795, -122.2085),
                new WPDataRetriever.IAuthenticationFailureListener() {
                    @Override
                    public void onAuthenticationFailure()
                    {
                        refused[0] = true;
                    }
                });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return refused[0];
            }
        });
        // The same retriever must still run a new request after the refusal.
        retriever.getNeighborhoods(BusinessSearchAPI.createNeighborhoodsURL("Downtown"));
        await(answered);
        assertEquals(WPDataRetriever.ERROR_AMBIGUOUS_LOCATION, (int) error);
    }
}
