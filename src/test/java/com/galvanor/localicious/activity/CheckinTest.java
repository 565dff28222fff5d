/*
 * Exercises checking in at a listing from its details screen under Robolectric, against the local
 * API server. A sign-in stores a token the server really issued, App.details opens Tony's Pizza,
 * and App.at moves the device. A check-in then either succeeds at once near the place or is
 * deferred from Seattle. Deferred check-ins are completed by firing ScheduledAlarmReceiver by hand
 * and running the DeferredCheckinService it starts. Waits go through App.until polling, and
 * outcomes are read from the status text, the notification manager's shadow and the
 * pending-checkin store.
 */
package com.galvanor.localicious.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvanor.geoservices.checkin.DeferredCheckinManager;
import com.galvanor.geoservices.checkin.DeferredCheckinService;
import com.galvanor.geoservices.checkin.ScheduledAlarmReceiver;
import com.galvanor.localicious.App;
import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.service.Api;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.ui.LoginDialog;
import com.galvanor.util.WPLibPreferenceUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest
{
    /**
     * Each test starts with the device at the same point the near-place check-ins later report,
     * searching in App.RENTON.
     */
    @Before
    public void device() throws Exception
    {
        App.at(47.4795, -122.2085);
        App.searchIn(App.RENTON);
    }

    /** The sign-in page's body: a new token. */
    private static String tokenPage() throws Exception
    {
        // Called only for its effect before the authorization URL is opened; its result is
        // dropped.
        Api.server();
        InputStream page = new URL(AppConfig.getInstance(App.context()).getBaseAuthorizationURL()).openStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token; an empty body would make next() throw NoSuchElementException.
        String token = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
        page.close();
        return token;
    }

    /** Signs in as the sign-in page would: its token kept by the app's preference. */
    private static void signIn() throws Exception
    {
        WPLibPreferenceUtil.forContext(App.context()).setAuthenticationToken(tokenPage());
    }

    /**
     * Polls through App.until until the status label reads exactly the string resource status,
     * resolved through the screen's own getString.
     */
    private static void untilStatus(final SearchResultDetails details, final int status) throws Exception
    {
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return details.getString(status).equals(((TextView) details.findViewById(R.id.checkin_status_text)).getText().toString());
            }
        });
    }

    /** Signs in and checks in at Tony's Pizza from Seattle, which defers the check-in. */
    private static SearchResultDetails checkInFromAfar() throws Exception
    {
        signIn();
        SearchResultDetails details = App.details("pizza");
        // Moves the device to Seattle before the click, so the check-in starts far from the place.
        // The same fix is given again after the click, once the check-in is under way.
        App.at(47.6062, -122.3321);
        details.findViewById(R.id.checkin_check_box).performClick();
        App.at(47.6062, -122.3321);
        untilStatus(details, R.string.checkin_deferred);
        return details;
    }

    @Test
    public void aCheckInNearThePlaceHappensAtOnceAndIsNotified() throws Exception
    {
        signIn();
        SearchResultDetails details = App.details("pizza");
        details.findViewById(R.id.checkin_check_box).performClick();
        // The fix given after the click is at the place, so the status must reach
        // checkin_succeeded and exactly one notification must be posted.
        App.at(47.4795, -122.2085);
        untilStatus(details, R.string.checkin_succeeded);
        NotificationManager notifications = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /** Arrives at Tony's Pizza, where the alarm's service checks the deferred check-in in. */
    private static void arrive() throws Exception
    {
        App.at(47.4792, -122.2088);
        Application app = (Application) App.context();
        // Fires the receiver directly with an explicit intent, as its alarm would.
        app.sendBroadcast(new Intent(app, ScheduledAlarmReceiver.class));
        // peekNextStartedService only looks, so the intent stays queued for getNextStartedService
        // below.
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return shadowOf((Application) App.context()).peekNextStartedService() != null;
            }
        });
        // Robolectric only records a started service, so the test builds DeferredCheckinService
        // from the recorded intent and runs create and onStartCommand itself, with flags 0 and
        // start id 1.
        Robolectric.buildService(DeferredCheckinService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The arrival fix is given again once the service is running, in case it began listening
        // only after the first one.
        App.at(47.4792, -122.2088);
    }

    @Test
    public void aCheckInFromAfarWaitsAndTheAlarmChecksItInOnArrival() throws Exception
    {
        SearchResultDetails details = checkInFromAfar();
        // While the check-in waits, its cancel button is visible.
        assertEquals(View.VISIBLE, details.findViewById(R.id.checkin_cancel_button).getVisibility());
        arrive();
        untilStatus(details, R.string.checkin_succeeded);
    }

    @Test
    public void aCheckInOfAnotherListingLeavesThisScreenAlone() throws Exception
    {
        checkInFromAfar();
        // A second details screen, for the bank, is open while the pizza check-in completes.
        SearchResultDetails other = App.details("bank");
        arrive();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                NotificationManager notifications = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });
        // The single notification shows the pizza check-in ran. Idling the main looper then runs
        // any posted updates before checking that the bank screen still reads checkin_begin.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(other.getString(R.string.checkin_begin), ((TextView) other.findViewById(R.id.checkin_status_text)).getText().toString());
    }

    @Test
    public void aListingWhosePlaceIsUnknownIsNotCheckedIn() throws Exception
    {
        signIn();
        BusinessListing listing = new BusinessListing();
        // The listing has an address but no geo_location, so there is no place to compare the
        // device with.
        listing.fromJSON(new JSONObject("{\"uid\":\"b999\",\"business_name\":\"Corner Cafe\",\"address\":{\"street\":\"1 Main St\",\"city\":\"Renton\",\"state\":\"WA\"}}"));
        final SearchResultDetails details = App.start(SearchResultDetails.class, SearchResultDetails.CreateSearchResultDetailsIntent(App.context(), listing, true));
        details.findViewById(R.id.checkin_check_box).performClick();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                // A fix is given on every poll, so the check-in gets one whenever it starts
                // listening. The box must then uncheck and the status return to checkin_begin.
                App.at(47.4795, -122.2085);
                return !((CheckBox) details.findViewById(R.id.checkin_check_box)).isChecked();
            }
        });
        untilStatus(details, R.string.checkin_begin);
    }

    @Test
    public void theLocationCheckAlsoRunsOnAThreadWithoutALooper() throws Exception
    {
        final SearchResultDetails details = checkInFromAfar();
        Thread check = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Runs on a plain thread that never prepared a Looper; the daemon flag keeps it
                // from holding the JVM open if it blocks.
                DeferredCheckinManager.getLocationHandler().checkLocation();
            }
        });
        check.setDaemon(true);
        check.start();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                // The arrival fix is repeated on each poll until the screen shows success.
                App.at(47.4792, -122.2088);
                return details.getString(R.string.checkin_succeeded).equals(((TextView) details.findViewById(R.id.checkin_status_text)).getText().toString());
            }
        });
    }

    @Test
    public void aPendingCheckInIsCancelled() throws Exception
    {
        SearchResultDetails details = checkInFromAfar();
        details.findViewById(R.id.checkin_cancel_button).performClick();
        untilStatus(details, R.string.checkin_begin);
        // b100 is Tony's Pizza's uid; after cancelling, no pending check-in may remain stored for
        // it.
        assertTrue(DeferredCheckinManager.getDCManager().getDataStore().getAllPendingCheckinListForListingID("b100").isEmpty());
    }

    @Test
    public void aTokenTheServerDidNotGiveIsRefused() throws Exception
    {
        // A token set directly that the server never issued. The check-in must fail with the
        // generic error dialog, the status must return to checkin_begin and the box must uncheck.
        WPLibPreferenceUtil.forContext(App.context()).setAuthenticationToken("0123456789abcdef0123456789abcdef");
        final SearchResultDetails details = App.details("pizza");
        details.findViewById(R.id.checkin_check_box).performClick();
        App.at(47.4795, -122.2085);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
                return failure != null && details.getString(R.string.checkin_generic_error_message).equals(shadowOf(failure).getMessage().toString());
            }
        });
        untilStatus(details, R.string.checkin_begin);
        assertFalse(((CheckBox) details.findViewById(R.id.checkin_check_box)).isChecked());
    }

    @Test
    public void withoutATokenTheSignInPageOpensAndItsTokenStartsTheCheckIn() throws Exception
    {
        SearchResultDetails details = App.details("pizza");
        details.findViewById(R.id.checkin_check_box).performClick();
        // With no stored token the click opens LoginDialog, whose WebView must have loaded the
        // authorization URL.
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        WebView page = (WebView) login.findViewById(com.galvanor.R.id.webview);
        String url = AppConfig.getInstance(App.context()).getBaseAuthorizationURL();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // Finishing the page load makes the client load a javascript: URL that hands the page body
        // to the GetHtml interface.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // what the page's script does: hand its body to the app's JavaScript interface
        assertEquals("javascript:window.GetHtml.getToken(document.body.innerHTML);", shadowOf(page).getLastLoadedUrl());
        // The object registered as GetHtml is called by reflection, as the page's script would,
        // with a real token page. setAccessible lets the call through even if its class is not
        // public.
        Object bridge = shadowOf(page).getJavascriptInterface("GetHtml");
        Method getToken = bridge.getClass().getMethod("getToken", String.class);
        getToken.setAccessible(true);
        getToken.invoke(bridge, tokenPage());
        // Idling the main looper runs whatever getToken posted. The dialog is then dismissed, and
        // once the device is at the place the check-in succeeds.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isShowing());
        App.at(47.4795, -122.2085);
        untilStatus(details, R.string.checkin_succeeded);
    }
}
