/*
 * Robolectric tests of library calls that the app itself doesn't make: payment setup without
 * billing, the notification helpers, the location helper's result, timeout and no-provider paths,
 * the location change handler's first fix, and address and phone formatting. They use App for the
 * shared context, for simulated GPS fixes, and for polling until a result from another thread
 * arrives. Results are checked through Robolectric shadows of system services or through lists
 * that listeners fill.
 */
package com.galvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.galvanor.geoservices.LocationHelper;
import com.galvanor.geoservices.checkin.DeferredCheckinManager;
import com.galvanor.geoservices.checkin.LocationChangeHandler;
import com.galvanor.geoservices.checkin.LocationTimeBase;
import com.galvanor.notifications.NotificationHelper;
import com.galvanor.localicious.App;
import com.galvanor.localicious.activity.Localicious;
import com.galvanor.purchase.IPaymentManager;
import com.galvanor.purchase.PaymentFactory;
import com.galvanor.util.GalvanorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's calls that the app itself doesn't make, as another caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
    @Test
    public void noPaymentManagerWorksWithoutBilling()
    {
        // Records every manager the listener receives, so the test can show that none arrived.
        final List<IPaymentManager> initialized = new ArrayList<IPaymentManager>();
        PaymentFactory.PaymentFactoryListener listener = new PaymentFactory.PaymentFactoryListener() {
            @Override
            public void onPaymentManagerInitialized(IPaymentManager manager)
            {
                initialized.add(manager);
            }
        };
        // Without billing, initPaymentManager returns null, and it must still return null when
        // called again after closePaymentManager.
        assertNull(PaymentFactory.getPaymenyFacotry().initPaymentManager(App.context(), listener));
        PaymentFactory.getPaymenyFacotry().closePaymentManager();
        assertNull(PaymentFactory.getPaymenyFacotry().initPaymentManager(App.context(), listener));
        // No manager may have been handed to the listener by either call.
        assertEquals(0, initialized.size());
    }

    @Test
    public void notificationsOpenTheirIntentOrClass()
    {
        // An ACTION_VIEW intent with a uri lets the test check that the exact intent, data
        // included, becomes the notification's content.
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localicious.example"));
        NotificationHelper.sendNotificationForIntent(App.context(), site, "New places", "Localicious", "Three new places near you", 7);
        NotificationHelper.sendNotificationForClass(App.context(), Localicious.class, "Tip", "Localicious", "A new tip", 8);
        NotificationManager manager = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The last helper argument, 7, 8 or 9, is the notification id, so each notification can be
        // fetched back from the shadow manager by it.
        Notification first = shadowOf(manager).getNotification(7);
        // The first text argument becomes the ticker text.
        assertEquals("New places", first.tickerText.toString());
        assertEquals(site, shadowOf(first.contentIntent).getSavedIntent());
        Notification second = shadowOf(manager).getNotification(8);
        // For a class, the helper builds its own intent, so only the target component name is
        // checked.
        assertEquals(Localicious.class.getName(), shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());
        // A copy of the site intent with an extra shows that extras survive into the pending
        // intent.
        NotificationHelper.sendNotificationForIntent(App.context(), new Intent(site).putExtra("count", 5), "More places", "Localicious", "Five new places", 9);
        assertEquals(5, shadowOf(shadowOf(manager).getNotification(9).contentIntent).getSavedIntent().getIntExtra("count", 0));
    }

    /**
     * Records each location and error code that a LocationHelper reports, in arrival order, for
     * the assertions to check.
     */
    private static class Answers implements LocationHelper.LocationHelperListener
    {
        final List<Location> locations = new ArrayList<Location>();
        final List<Integer> errors = new ArrayList<Integer>();

        @Override
        public void locationResult(Location location)
        {
            locations.add(location);
        }

        @Override
        public void locationRequestFailed(int errorCode)
        {
            errors.add(errorCode);
        }
    }

    @Test
    public void theDeviceLocationIsTheLastKnownOrTheNextFixAndFailsWithoutProvidersOrInTime() throws Exception
    {
        // Seeds a fix before the helper exists, so getLastKnownLocation can return it at once.
        App.at(47.4795, -122.2085);
        final LocationHelper helper = new LocationHelper(App.context());
        assertEquals(47.4795, helper.getLastKnownLocation(5).getLatitude(), 1e-9);
        final Answers answers = new Answers();
        helper.addLocationHelperListener(answers);
        // A listener that removes itself inside its own callback shows that the helper allows
        // removal during delivery and calls it only once.
        Answers once = new Answers() {
            @Override
            public void locationResult(Location location)
            {
                super.locationResult(location);
                helper.removeLocationHelperListener(this);
            }
        };
        helper.addLocationHelperListener(once);
        helper.getDeviceLocation(5);
        // The second fix is simulated after the request starts, so the reported latitude is
        // 47.6062, not the seeded 47.4795.
        App.at(47.6062, -122.3321);
        // The result arrives on another thread, so the test polls until the first listener holds
        // one location.
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return answers.locations.size() == 1;
            }
        });
        assertEquals(47.6062, answers.locations.get(0).getLatitude(), 1e-9);
        // The self-removing listener got exactly one result, although the other listener stays
        // registered.
        assertEquals(1, once.locations.size());
        // Closes the helper before the next one is made, so it stops taking updates.
        helper.close();

        LocationManager manager = (LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE);
        // The second constructor argument, 50, sets the wait that this part relies on expiring,
        // since no fix is simulated after this request.
        final LocationHelper waiting = new LocationHelper(App.context(), 50);
        final Answers late = new Answers();
        waiting.addLocationHelperListener(late);
        waiting.getDeviceLocation(0);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return late.errors.size() == 1;
            }
        });
        // The only answer is the timed-out error code, with no location.
        assertEquals(Integer.valueOf(LocationHelper.LOCATION_ERROR_REQUEST_TIMED_OUT), late.errors.get(0));
        waiting.close();

        // Disables every provider the manager knows, GPS included, so the next request has none to
        // use.
        for (String provider : manager.getAllProviders())
        {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        LocationHelper off = new LocationHelper(App.context());
        Answers none = new Answers();
        off.addLocationHelperListener(none);
        off.getDeviceLocation(5);
        // The error is read right after getDeviceLocation, with no polling, so it must be reported
        // before that call returns.
        assertEquals(Integer.valueOf(LocationHelper.LOCATION_ERROR_NO_PROVIDERS_AVAILABLE), none.errors.get(0));
    }

    /**
     * Builds a GPS fix with only its coordinates set; time and accuracy keep their defaults.
     */
    private static Location fix(double latitude, double longitude)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    @Test
    public void aLocationChangeHandlerTakesFixesFromItsFirstOne()
    {
        // The check-in manager is initialized before the handler is built.
        DeferredCheckinManager.initialize(App.context());
        // The anonymous subclass empties checkLocation and close, so only onLocationChanged's
        // handling of fixes is under test.
        LocationChangeHandler handler = new LocationChangeHandler(App.context()) {
            {
                // a device with no location stored yet
                mCurrentLocation = null;
                mLastLocation = null;
            }

            @Override
            public void checkLocation()
            {
            }

            @Override
            public void close()
            {
            }
        };
        // Two fixes in a row: the first is taken even though no location was stored, and the
        // second replaces it, so the stored current latitude is 46.3.
        handler.onLocationChanged(fix(46.2, -119.1));
        handler.onLocationChanged(fix(46.3, -119.1));
        assertEquals(46.3, LocationTimeBase.getCurrentLocation(App.context()).getLatitude(), 1e-9);
    }

    @Test
    public void addressesAreParsedAndPhonesFormatted()
    {
        // A typed "city, state zip" string splits into its three parts, and a country after the
        // zip is ignored.
        HashMap<String, String> typed = GalvanorUtil.parseAddressStringToMap("Seattle, WA 98101");
        assertEquals("Seattle", typed.get(GalvanorUtil.CITY));
        assertEquals("WA", typed.get(GalvanorUtil.STATE));
        assertEquals("98101", typed.get(GalvanorUtil.ZIP));
        assertEquals("98101", GalvanorUtil.parseAddressStringToMap("Seattle, WA 98101, USA").get(GalvanorUtil.ZIP));

        // A geocoded address with lines for street, "city, state zip" and country: STREET comes
        // from the first line, CITY from the second, and CITY_STATE_OR_ZIP keeps the text before
        // the zip, trailing space included.
        Address geocoded = new Address(Locale.US);
        geocoded.setAddressLine(0, "600 N 36th St");
        geocoded.setAddressLine(1, "Seattle, WA 98103");
        geocoded.setAddressLine(2, "USA");
        geocoded.setPostalCode("98103");
        HashMap<String, String> found = GalvanorUtil.getAddressMapFromAddress(geocoded);
        assertEquals("600 N 36th St", found.get(GalvanorUtil.STREET));
        assertEquals("Seattle", found.get(GalvanorUtil.CITY));
        assertEquals("Seattle, WA ", found.get(GalvanorUtil.CITY_STATE_OR_ZIP));
        // With no address lines, street and city come from the thoroughfare and locality fields
        // instead.
        Address placeOnly = new Address(Locale.US);
        placeOnly.setThoroughfare("N 36th St");
        placeOnly.setLocality("Seattle");
        placeOnly.setAdminArea("WA");
        HashMap<String, String> parts = GalvanorUtil.getAddressMapFromAddress(placeOnly);
        assertEquals("N 36th St", parts.get(GalvanorUtil.STREET));
        assertEquals("Seattle", parts.get(GalvanorUtil.CITY));

        // Ten digits are grouped as "(206) 555-0100", an eleventh leading 1 stays in front with no
        // space, and a short number such as "411" comes back unchanged.
        assertEquals("1(206) 555-0100", GalvanorUtil.formattedPhoneNumber("1-206-555-0100"));
        assertEquals("(206) 555-0100", GalvanorUtil.formattedPhoneNumber("206.555.0100"));
        assertEquals("411", GalvanorUtil.formattedPhoneNumber("411"));
    }
}
