/*
 * Tests sharing a listing from its details screen by mail, message, Facebook or any app, and the
 * rate and share prompts gated on the app's foreground count. The share helper opens the four-way
 * choice dialog and returns the activity that the chosen item started. The Facebook test runs
 * against static fields on AsyncFacebookRunner that record posts and supply friends, and resets
 * them first so post indexes start at 0. The prompt test counts foreground starts in
 * AppPreferenceUtil and checks that each prompt stops once it has been seen.
 */
package com.galvanor.localicious.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.galvanor.dialog.PromptToShareDialog;
import com.galvanor.localicious.App;
import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.widget.PromptToRateDialog;
import com.galvanor.share.FacebookUtility;
import com.galvanor.share.FriendsPicker;
import com.galvanor.share.ShareActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    @Before
    public void device() throws Exception
    {
        // Uses the same position and search area as the search tests, so App.details("pizza")
        // opens "Tony's Pizza".
        App.at(47.4795, -122.2085);
        App.searchIn(App.RENTON);
    }

    /** Picks a way to share the listing of the details screen. */
    private static Intent share(SearchResultDetails details, int choice)
    {
        // The dialog always has four choices; the tests use 0 for mail, 1 for message, 2 for
        // Facebook and 3 for any other app.
        details.findViewById(R.id.details_share_button).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, choices.getListView().getAdapter().getCount());
        shadowOf(choices).clickOnItem(choice);
        return shadowOf(details).getNextStartedActivity();
    }

    private static void untilShared(final Activity screen) throws Exception
    {
        // A share is complete once the screen is finishing, and a share-complete toast should then
        // be the latest.
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return screen.isFinishing();
            }
        });
        assertEquals(screen.getString(R.string.share_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListingIsSharedByMailMessageOrAnyApp() throws Exception
    {
        SearchResultDetails details = App.details("pizza");
        Intent mail = share(details, 0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Tony's Pizza"));
        // The mail body puts each heading and its value on separate lines joined by \r\n.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Address:\r\n210 Wells Ave S"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hours:\r\nMon 11:00am-10:00pm"));
        assertTrue(share(details, 1).getStringExtra("sms_body").contains("Tony's Pizza"));
        Intent other = share(details, 3);
        // Any-app sharing wraps a text/plain send intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, other.getAction());
        assertEquals("text/plain", ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void facebookSignsInAndPostsTheMessageToTheWallOrToEachPickedFriend() throws Exception
    {
        // Clears the shared Facebook instance and the recorded posts, so this test starts without
        // a session and its first post is at index 0.
        FacebookUtility.mFacebook = null;
        AsyncFacebookRunner.posts.clear();
        Intent facebook = share(App.details("pizza"), 2);
        ShareActivity wall = App.start(ShareActivity.class, facebook);
        EditText message = (EditText) wall.findViewById(R.id.share_edit_text);
        assertTrue(message.getText().toString().contains("Tony's Pizza"));
        message.append(" See you there!");
        wall.findViewById(R.id.share_action_button).performClick();
        untilShared(wall);
        // Each recorded post holds the graph path and then the parameter Bundle; a wall post goes
        // to "me/feed" with the edited message.
        assertEquals("me/feed", AsyncFacebookRunner.posts.get(0)[0]);
        assertTrue(((android.os.Bundle) AsyncFacebookRunner.posts.get(0)[1]).getString("message").endsWith("See you there!"));
        // Signing in stores the access token in the share activity's preferences, so the second
        // share below starts with a token already saved.
        assertTrue(wall.getPreferences(Context.MODE_PRIVATE).contains("access_token"));

        AsyncFacebookRunner.friends.put(new JSONObject("{\"id\":\"f1\",\"name\":\"Ann Kim\"}"));
        AsyncFacebookRunner.friends.put(new JSONObject("{\"id\":\"f2\",\"name\":\"Bo Morris\"}"));
        // Built with a controller so the screen can be paused and resumed; the select button's
        // label is checked after each resume.
        ActivityController<ShareActivity> friendsShare = Robolectric.buildActivity(ShareActivity.class, facebook).setup();
        final ShareActivity screen = friendsShare.get();
        Button select = (Button) screen.findViewById(R.id.share_select_button);
        assertEquals(screen.getString(R.string.select_friends_to_share), select.getText().toString());
        select.performClick();
        FriendsPicker picker = App.start(FriendsPicker.class, App.next(screen));
        ListView friends = (ListView) picker.findViewById(R.id.friends_list);
        assertEquals(2, friends.getAdapter().getCount());
        ((CheckBox) friends.getAdapter().getView(0, null, friends)).setChecked(true);
        assertEquals(picker.getString(R.string.one_friend_selected), ((TextView) picker.findViewById(R.id.friends_selected)).getText().toString());
        friendsShare.pause().resume();
        assertEquals(screen.getString(R.string.sharing_with_one_friend), select.getText().toString());
        ((CheckBox) friends.getAdapter().getView(1, null, friends)).setChecked(true);
        picker.findViewById(R.id.friends_done).performClick();
        assertTrue(picker.isFinishing());
        friendsShare.pause().resume();
        // With two friends picked, the label uses the plural form.
        assertEquals("Sharing with 2 friends", select.getText().toString());

        screen.findViewById(R.id.share_action_button).performClick();
        untilShared(screen);
        // Three posts: the earlier wall post plus one per picked friend. The friends' order is not
        // fixed, so their paths are compared as a set.
        assertEquals(3, AsyncFacebookRunner.posts.size());
        assertEquals(new HashSet<Object>(Arrays.asList("f1/feed", "f2/feed")),
                new HashSet<Object>(Arrays.asList(AsyncFacebookRunner.posts.get(1)[0], AsyncFacebookRunner.posts.get(2)[0])));
    }

    @Test
    public void theRateAndSharePromptsComeAfterEnoughStartsAndOnlyUntilSeen() throws Exception
    {
        // A bare activity hosts the dialogs, so only the stored preferences decide whether they
        // show.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AppPreferenceUtil prefs = AppPreferenceUtil.getInstance(home);
        prefs.incrementBringToForegroundCount();
        prefs.incrementBringToForegroundCount();
        // Two starts are too few for the rate prompt; the third allows it.
        assertNull(PromptToRateDialog.showIfAllowed(home));
        prefs.incrementBringToForegroundCount();
        PromptToRateDialog rate = PromptToRateDialog.showIfAllowed(home);
        rate.findViewById(R.id.rateit_button).performClick();
        assertEquals(home.getString(R.string.wp_market_url), shadowOf(home).getNextStartedActivity().getDataString());
        // Rating marks the prompt as seen, so it is not offered again until the flag is reset.
        assertNull(PromptToRateDialog.showIfAllowed(home));
        prefs.setSeenRateDialog(false);
        PromptToRateDialog.dismiss(home);
        PromptToRateDialog.showIfAllowed(home).findViewById(R.id.nothanks_button).performClick();
        // The no-thanks choice records the seen flag only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getSeenRateDialog());

        final Activity[] shared = new Activity[1];
        PromptToShareDialog.ShareAppListener listener = new PromptToShareDialog.ShareAppListener() {
            @Override
            public void shareTheApp(Activity activity)
            {
                shared[0] = activity;
            }
        };
        // Three starts are too few for the share prompt; the loop adds seven more, for ten in all.
        assertNull(PromptToShareDialog.showIfAllowed(home, listener));
        for (int start = 3; start < 10; start++)
        {
            prefs.incrementBringToForegroundCount();
        }
        // The share button hands the host activity to the listener and dismisses the dialog, after
        // which the prompt is not offered again.
        PromptToShareDialog.showIfAllowed(home, listener).findViewById(R.id.shareit_button).performClick();
        assertEquals(home, shared[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(PromptToShareDialog.showIfAllowed(home, listener));
    }
}
