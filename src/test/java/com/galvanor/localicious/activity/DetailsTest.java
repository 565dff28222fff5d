/*
 * Tests the listing details screen and the menu screen under Robolectric against the local API
 * server, with the device in Renton. Screens come either from App.details, as if picked from a
 * search result row, or from details(), which builds a BusinessListing from partial JSON so the
 * screen must fetch the rest. Assertions read view text and visibility through text and shown, and
 * follow started activities through the shadow. What reached the server is checked through its
 * events and messages lists, with App.until wherever work is asynchronous.
 */
package com.galvanor.localicious.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvanor.data.RecentResultsStore;
import com.galvanor.localicious.App;
import com.galvanor.localicious.R;
import com.galvanor.menu.data.SPMenu;
import com.galvanor.service.Api;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.Menu;
import com.galvanor.stub.ApiServer;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest
{
    @Before
    public void device() throws Exception
    {
        App.at(47.4795, -122.2085);
        App.searchIn(App.RENTON);
    }

    /** The details of a listing known in part, as the trending gallery hands it on. */
    private static SearchResultDetails details(String json) throws Exception
    {
        BusinessListing listing = new BusinessListing();
        listing.fromJSON(new JSONObject(json));
        // The listing carries only the fields in json, so callers wait for the fetched remainder
        // to appear before asserting on it.
        return App.start(SearchResultDetails.class, SearchResultDetails.CreateSearchResultDetailsIntent(App.context(), listing, false));
    }

    /**
     * Searches inside screen, so passing a child view such as a comment row or the map narrows the
     * lookup to it.
     */
    private static String text(View screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(View screen, int id)
    {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void untilReceived(final String type, final String uid) throws Exception
    {
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                // Iterates under the events list's own monitor, so the loop sees the list whole as
                // long as writers lock the same list.
                synchronized (Api.server().events)
                {
                    for (Map<String, String> event : Api.server().events)
                    {
                        // The uid is matched with its double quotes, so a search for b10 does not
                        // hit an event about b100.
                        if (type.equals(event.get("type")) && event.get("event_data").contains("\"" + uid + "\""))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aResultRowOpensTheWholeListingKeptInRecentResultsAndReportsTheClick() throws Exception
    {
        // Opened as from a results row, the screen shows the full listing at once and puts it
        // first in recent results. The server then receives a click event naming b100.
        SearchResultDetails details = App.details("pizza");
        View screen = details.getWindow().getDecorView();

        assertEquals("Tony's Pizza", text(screen, R.id.details_business_name));
        assertEquals("Hand-tossed pizza by the slice", text(screen, R.id.details_tagline));
        assertEquals("(425) 555-0101", text(screen, R.id.details_phone_text));
        assertEquals("210 Wells Ave S\nRenton, WA 98057", text(screen, R.id.details_address_text));
        assertEquals("Downtown", text(screen, R.id.details_neighborhood));
        assertTrue(shown(screen, R.id.details_rating));
        assertEquals("Visa, MasterCard, Cash", text(screen, R.id.details_payment_types));
        assertEquals("Featured by Localicious", text(screen, R.id.details_attribution));
        assertEquals("Tony's Pizza", RecentResultsStore.getInstance(App.context()).getRecentResults().get(0).displayName);
        untilReceived("click", "b100");
    }

    @Test
    public void aPartialListingIsRefreshedAndItsReviewsThenCommentsComeFiveAtATime() throws Exception
    {
        // Only uid and name are given, so the tagline later found in recent results can only have
        // come from the refresh.
        final SearchResultDetails details = details("{\"uid\":\"b100\",\"business_name\":\"Tony's Pizza\"}");
        final View screen = details.getWindow().getDecorView();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return shown(screen, R.id.details_tips_footer);
            }
        });
        assertEquals("Hand-tossed pizza by the slice", RecentResultsStore.getInstance(App.context()).getRecentResults().get(0).tagline);
        LinearLayout tips = (LinearLayout) details.findViewById(R.id.details_tips_layout);
        // Five comments plus one more child for the footer row.
        assertEquals(5 + 1, tips.getChildCount());
        // The first click adds one child and shows the loading label. The second brings the total
        // to eight comments plus one, with Sam P at index 6, and the footer is no longer shown.
        screen.findViewById(R.id.details_tips_footer).performClick();
        assertEquals(6 + 1, tips.getChildCount());
        assertEquals(details.getString(R.string.loading_more_comments), text(screen, R.id.details_tips_footer));
        screen.findViewById(R.id.details_tips_footer).performClick();
        assertEquals(8 + 1, tips.getChildCount());
        assertEquals("Sam P", text(tips.getChildAt(6), R.id.comment_author));
        assertFalse(shown(screen, R.id.details_tips_footer));

        TextView description = (TextView) details.findViewById(R.id.details_from_owner);
        assertFalse(description.getText().toString().contains("four minutes."));
        // The owner's description starts collapsed, without its last sentence and ending in
        // read_more. A click shows it whole, ending in read_less, and the server then gets a desc
        // event.
        assertTrue(description.getText().toString().trim().endsWith(details.getString(R.string.read_more)));
        description.performClick();
        assertTrue(description.getText().toString().contains("four minutes."));
        assertTrue(description.getText().toString().trim().endsWith(details.getString(R.string.read_less)));
        untilReceived("desc", "b100");
    }

    @Test
    public void theMapDrawerCallWebsiteContactsAndNearbyActions() throws Exception
    {
        // The bank listing carries its coordinates; the nearby button appearing marks the fetched
        // details as shown.
        SearchResultDetails details = details("{\"uid\":\"b107\",\"business_name\":\"Cascade Savings Bank\",\"geo_location\":{\"latitude\":47.4805,\"longitude\":-122.2078}}");
        final View screen = details.getWindow().getDecorView();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return shown(screen, R.id.details_nearby_button);
            }
        });
        ((SlidingDrawer) details.findViewById(R.id.details_sliding_drawer)).close();
        // Closing the drawer uncovers the map with its close button and a balloon titled with the
        // business; the close button opens the drawer again.
        assertTrue(shown(screen, R.id.details_map_close));
        assertEquals("Cascade Savings Bank", text(details.findViewById(R.id.mapview), R.id.title));
        untilReceived("map", "b107");
        details.findViewById(R.id.details_map_close).performClick();
        assertTrue(((SlidingDrawer) details.findViewById(R.id.details_sliding_drawer)).isOpened());

        details.findViewById(R.id.details_phone_button).performClick();
        // Each action button starts an activity that is read back through the shadow. These are a
        // dial intent for the bank's number, an insert-contact intent with the business as
        // company, and a nearby search carrying the listing's neighborhood id.
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(425) 555-0171", dial.getDataString());
        // The bank has no website, so its www button is hidden; the pizza listing below shows one
        // once fetched, and it opens that listing's URL.
        assertFalse(shown(screen, R.id.details_www_button));
        details.findViewById(R.id.details_add_contact_button).performClick();
        Intent contact = shadowOf(details).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Cascade Savings Bank", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        details.findViewById(R.id.details_nearby_button).performClick();
        Intent nearby = shadowOf(details).getNextStartedActivity();
        assertTrue(nearby.getBooleanExtra(SearchResultsView.NEARBY_SEARCH, false));
        assertEquals("nbhd_32906", nearby.getStringExtra(SearchResultsView.NEARBY_NEIGHBORHOOD));

        SearchResultDetails site = details("{\"uid\":\"b100\",\"business_name\":\"Tony's Pizza\"}");
        final View siteScreen = site.getWindow().getDecorView();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return shown(siteScreen, R.id.details_www_button);
            }
        });
        site.findViewById(R.id.details_www_button).performClick();
        assertEquals("http://tonys-pizza.example", shadowOf(site).getNextStartedActivity().getDataString());
    }

    @Test
    public void theListingsMenusArePickedAndAMissingMenuSaysSo() throws Exception
    {
        SearchResultDetails details = App.details("pizza");
        assertTrue(details.findViewById(R.id.details_menu_button).isShown());
        details.findViewById(R.id.details_menu_button).performClick();
        // The menu button's intent is captured and started as MenuActivity; its list adapter is
        // set only after loading, so the test waits for it.
        final MenuActivity menu = App.start(MenuActivity.class, shadowOf(details).getNextStartedActivity());
        final ListView rows = (ListView) menu.findViewById(R.id.menu_listview);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return rows.getAdapter() != null;
            }
        });
        assertEquals("Tony's Pizza", text(menu.findViewById(android.R.id.content), R.id.menu_business_name));
        assertEquals("Slices", ((SPMenu.Section) rows.getAdapter().getItem(0)).title);
        Spinner menus = (Spinner) menu.findViewById(R.id.menu_selection_spinner);
        // Two menus are offered. Selecting the second reloads the list, and the wait ends when its
        // first row is the Pies section.
        assertEquals(2, menus.getCount());
        menus.setSelection(1);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return rows.getAdapter().getItem(0) instanceof SPMenu.Section && "Pies".equals(((SPMenu.Section) rows.getAdapter().getItem(0)).title);
            }
        });

        Menu none = new Menu();
        // A menu URL for b105, opened for Golden Dragon, gives the error text and a hidden list.
        none.url = ApiServer.BASE_URL + "menus/b105/";
        final MenuActivity missing = App.start(MenuActivity.class, MenuActivity.CreateMenuIntent(App.context(), none, "Golden Dragon"));
        App.untilShown(missing, R.id.menu_error_text);
        assertEquals(View.GONE, missing.findViewById(R.id.menu_listview).getVisibility());

        // Holding the server object's monitor keeps any server code that locks it from running
        // while the screen is set up and destroyed at once. Afterwards the latest progress dialog
        // must not still be showing.
        synchronized (Api.server())
        {
            Robolectric.buildActivity(MenuActivity.class, MenuActivity.CreateMenuIntent(App.context(), none, "Golden Dragon")).setup().destroy();
            assertFalse("the wait dialog goes with its screen", ShadowProgressDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void aWrongListingIsReportedWithWhatIsWrongOrTheReportIsCancelled() throws Exception
    {
        SearchResultDetails details = details("{\"uid\":\"b109\",\"business_name\":\"Evergreen Pharmacy\"}");
        final ApiServer server = Api.server();
        // Message count before the report, so the new message is found at index messages.
        final int messages = server.messages.size();
        details.findViewById(R.id.reportit).performClick();
        assertTrue(details.findViewById(R.id.report_layout).isShown());
        ((CheckBox) details.findViewById(R.id.report_checkbox_hours)).setChecked(true);
        ((EditText) details.findViewById(R.id.report_comments)).setText("Closes at 6 now");
        details.findViewById(R.id.report_send_button).performClick();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return server.messages.size() > messages;
            }
        });
        assertEquals("b109 Evergreen Pharmacy: Wrong hours; Closes at 6 now", server.messages.get(messages).get("message"));
        // The report link comes back once sending is done, and the cancel path below starts from
        // it.
        App.untilShown(details, R.id.reportit);

        details.findViewById(R.id.reportit).performClick();
        ((CheckBox) details.findViewById(R.id.report_checkbox_name)).setChecked(true);
        // Cancelling hides the form and clears the checked box without sending, so the count stays
        // one above where it started.
        details.findViewById(R.id.report_cancel_button).performClick();
        assertFalse(details.findViewById(R.id.report_layout).isShown());
        assertFalse(((CheckBox) details.findViewById(R.id.report_checkbox_name)).isChecked());
        assertEquals(messages + 1, server.messages.size());
    }
}
