/*
 * Shows a prefilled Facebook share message for a listing and lets the user post it to their own
 * wall or to selected friends. onCreate reads header ids, the listing and the app id from intent
 * extras; the two buttons both go through facebookAction, which restores or obtains a session
 * before finishFacebookAction either fetches friends for FriendsPicker or sends one post per
 * target. Facebook state lives in static FacebookUtility fields shared with the picker, so
 * selections made there show up here in onResume. Posts are counted in mNumPosts, and postComplete
 * finishes the activity once the count reaches zero.
 */
package com.galvanor.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.galvanor.search.lib.R;
import com.galvanor.service.data.ListingBase;
import com.galvanor.service.v2.data.WPLocation;
import com.galvanor.util.WPLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Map;

public class ShareActivity extends Activity {
	static private final String TAG = "ShareActivity";
	
	/**
	 * Posts still awaiting a response; postComplete decrements it and finishes the activity at
	 * zero or below.
	 */
	private int mNumPosts;
	/**
	 * Layout or view resource ids from the intent, -1 when absent; they are forwarded unchanged to
	 * FriendsPicker so it shows the same header.
	 */
	private int mHeaderId;
	private int mBackArrowId;
	private int mLogoIconId;
	private ListingBase mListing;
	
	/**
	 * Assigned in facebookAction before authorize runs, because the authorize listener writes the
	 * new token through it.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Created on first use and reused afterwards, so repeated actions show the same dialog.
	 */
	private ProgressDialog mWaitDialog;
	private String mFacebookAppId;

	/**
	 * Created on the UI thread here; postComplete posts its UI work through it because
	 * AsyncFacebookRunner calls listeners from its own request thread.
	 */
	private Handler mHandler;
	private EditText mEditText;
	private Button mActionButton;
	private Button mSelectButton;
	/**
	 * Request code for the authorize flow, matched in onActivityResult to route the result back to
	 * the Facebook client.
	 */
	private static final int REQUEST_CODE_FACEBOOK = 100;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.share_view);
		// The counter is reset only here, and finishFacebookAction adds to it for each post it
		// sends.
		mNumPosts = 0;
		mHandler = new Handler();
		
		mHeaderId = getIntent().getIntExtra("ShareHeaderId", -1);
		if (mHeaderId != -1) {
			LinearLayout headerContainer = (LinearLayout) this.findViewById(R.id.share_header);
			// Inflated with attachToRoot false so the container's layout params apply, then added
			// explicitly.
			View header = getLayoutInflater().inflate(mHeaderId, headerContainer, false);
			if (header != null) {
				headerContainer.addView(header);
			}
		}
		mBackArrowId = getIntent().getIntExtra("ShareHeaderBackArrowId", -1);
		if (mBackArrowId != -1) {
			// The arrow and logo ids are looked up in the whole activity, so they normally refer
			// to views inside the inflated header.
			ImageView backButtonImg = (ImageView) findViewById(mBackArrowId);
			if (backButtonImg != null) {
				backButtonImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
		}
		mLogoIconId = getIntent().getIntExtra("ShareHeaderBackLogoId", -1);
		if (mLogoIconId != -1) {
			ImageView logoImg = (ImageView) findViewById(mLogoIconId);
			if (logoImg != null) {
				logoImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
		}
		
		// Stored in a static field that ShareHelper reads when building messages.
		ShareHelper.mApplicationName = getIntent().getStringExtra("ShareAppName");

		// Clear any previously loaded friends list.
		FacebookUtility.mFriends = null;

		// May be null; getListing then falls back to a listing built from the current session.
		mListing = (ListingBase) getIntent().getParcelableExtra("ShareListing");

		mFacebookAppId = getIntent().getStringExtra("ShareFacebookAppId");
		
		mActionButton = (Button) this.findViewById(R.id.share_action_button);
		mActionButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				facebookAction(FACEBOOK_POST);
			}
		});

		mSelectButton = (Button) this.findViewById(R.id.share_select_button);
		mSelectButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				facebookAction(FACEBOOK_SELECT_FRIENDS);
			}
		});

		mEditText = (EditText) this.findViewById(R.id.share_edit_text);
		// The text stays editable and is read back as the post message in finishFacebookAction.
		mEditText.setText(ShareHelper.getShareMessage(this.getResources(), mListing, ShareHelper.ShareType.Facebook));
	}
	
	private static final int FACEBOOK_SELECT_FRIENDS = 0;
	private static final int FACEBOOK_POST = 1;

	/**
	 * Lazily creates the shared Facebook client and runner, restores any saved token and expiry,
	 * then either authorizes first or goes straight to finishFacebookAction with the same action.
	 */
	private void facebookAction(final int action) {
		if (FacebookUtility.mFacebook == null) {
			FacebookUtility.mFacebook = new Facebook(mFacebookAppId);
		}
		if (FacebookUtility.mAsyncRunner == null) {
			FacebookUtility.mAsyncRunner = new AsyncFacebookRunner(FacebookUtility.mFacebook);
		}

		// Private to this activity, so tokens saved here are not visible to other activities.
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		if (access_token != null) {
			FacebookUtility.mFacebook.setAccessToken(access_token);
		}
		// An expiry of 0 means none was stored, so the client keeps its own value.
		if (expires != 0) {
			FacebookUtility.mFacebook.setAccessExpires(expires);

		}

		if (!FacebookUtility.mFacebook.isSessionValid()) {
			WPLog.d(TAG, "session not valid. Authorizing...");
			// The result comes back through onActivityResult, whose authorizeCallback call drives
			// this listener.
			FacebookUtility.mFacebook.authorize(this, new String[] { "publish_stream" }, REQUEST_CODE_FACEBOOK, new Facebook.DialogListener() {

				public void onComplete(Bundle values) {
					WPLog.d(TAG, "onComplete() !");

					// Save the access token.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token", FacebookUtility.mFacebook.getAccessToken());
					editor.putLong("access_expires", FacebookUtility.mFacebook.getAccessExpires());
					editor.commit();

					finishFacebookAction(action);
				}

				public void onFacebookError(FacebookError error) {
					WPLog.d(TAG, "onFacebookError(): " + error.toString());
					// Failed or cancelled authorization only closes the dialog; the requested
					// action is dropped.
					cancelWaitDialog();
				}

				public void onError(DialogError e) {
					WPLog.d(TAG, "onError(): " + e.toString());
					cancelWaitDialog();
				}

				public void onCancel() {
					WPLog.d(TAG, "onCancel()");
					cancelWaitDialog();
				}
			});

		} else {
			WPLog.d(TAG, "Session already valid.");

			finishFacebookAction(action);
		}
	}

	/**
	 * Shows the wait dialog, then issues either the friends request or the post requests; their
	 * listeners close the dialog.
	 */
	private void finishFacebookAction(int action) {
		showWaitDialog();

		if (action == FACEBOOK_SELECT_FRIENDS) {

			// Request to get a list of all friends, then give the list to the
			// picker / selector activity.

			WPLog.d(TAG, "Requesting facebook friends.");
			Bundle params = new Bundle();
			params.putString("fields", "name, picture");
			// FriendListener hands the raw response to FriendsPicker, which is expected to fill
			// the shared friend list.
			FacebookUtility.mAsyncRunner.request("me/friends", params, new FriendListener());

		} else if (action == FACEBOOK_POST) {
			WPLog.d(TAG, "Posting to facebook.");
			
			Bundle parameters = new Bundle();

			// Each post carries the edited message and a subject built from the listing.
			parameters.putString("message", mEditText.getText().toString());
			parameters.putString("description", ShareHelper.getShareMessageSubject(getResources(), mListing));

			int numSelected = FacebookUtility.getNumSelectedFriends();
			if (numSelected == 0) {

				// No friends selected: just post to 'my' wall.
				mNumPosts = 1;
				WPLog.d(TAG, "Posting to 'my' wall");
				FacebookUtility.mAsyncRunner.request("me/feed", parameters, "POST", new PostListener(), null);
			} else {

				// Post to all of the selected friends.
				for (FacebookUtility.Friend f : FacebookUtility.mFriends) {
					if (f.selected) {
						WPLog.d(TAG, "Posting to " + f.name + "'s wall");

						mNumPosts++;

						FacebookUtility.mAsyncRunner.request(f.id + "/feed", parameters, "POST", new PostListener(), f);
					}
				}
			}
		}
	}

	/**
	 * Every outcome calls postComplete exactly once; null state identifies the post to the user's
	 * own wall.
	 */
	private class PostListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(final String response, final Object state) {
			if (state == null) {
				WPLog.d(TAG, "Successfully POSTed to 'my' wall.");
			} else {
				FacebookUtility.Friend friend = (FacebookUtility.Friend) state;
				WPLog.d(TAG, "Successfully POSTed to " + friend.name + "'s wall.");
			}

			postComplete(true);
		}

		public void onIOException(IOException e, final Object state) {
			WPLog.d(TAG, "IOException.... post failed.");
			postComplete(false);
		}

		public void onFileNotFoundException(FileNotFoundException e, final Object state) {
			WPLog.d(TAG, "FNF Exception.... post failed.");
			postComplete(false);
		}

		public void onMalformedURLException(MalformedURLException e, final Object state) {
			WPLog.d(TAG, "MalformedURLException.... post failed.");
			postComplete(false);
		}

		public void onFacebookError(FacebookError e, final Object state) {
			WPLog.d(TAG, "Facebook error.... post failed: " + e.toString());
			postComplete(false);
		}
	}

	/**
	 * On success closes the dialog and opens FriendsPicker with the response and header ids; every
	 * failure only closes the dialog.
	 */
	private class FriendListener implements AsyncFacebookRunner.RequestListener {

		public void onComplete(final String response, final Object state) {
			cancelWaitDialog();

			WPLog.d(TAG, "Got friends!: " + response);

			// Use an intent to pick the friends.
			Intent myIntent = new Intent(getApplicationContext(), FriendsPicker.class);
			myIntent.putExtra("API_RESPONSE", response);
			myIntent.putExtra("ShareHeaderId", mHeaderId);
			myIntent.putExtra("ShareHeaderBackArrowId", mBackArrowId);
			myIntent.putExtra("ShareHeaderBackLogoId", mLogoIconId);
			ShareActivity.this.startActivity(myIntent);
		}

		public void onIOException(IOException e, final Object state) {
			WPLog.d(TAG, "Friends: IO Exception");
			cancelWaitDialog();
		}

		public void onFileNotFoundException(FileNotFoundException e, final Object state) {
			WPLog.d(TAG, "Friends: File Not Found");
			cancelWaitDialog();
		}

		public void onMalformedURLException(MalformedURLException e, final Object state) {
			WPLog.d(TAG, "Friends: Malformed URL");
			cancelWaitDialog();
		}

		public void onFacebookError(FacebookError e, final Object state) {
			WPLog.d(TAG, "Friends: Facebook Error");
			cancelWaitDialog();
		}
	}

	/**
	 * Only the result of the last outstanding post decides the toast: with two posts where the
	 * first fails and the second succeeds, the count reaches zero on the success and the toast is
	 * shown.
	 */
	private void postComplete(final boolean success) {
		mNumPosts--;

		if (mNumPosts <= 0) {
			// Dialog, toast and finish must run on the UI thread, so they are posted to the
			// handler.
			mHandler.post(new Runnable() {
				public void run() {
					cancelWaitDialog();
					if (success) {
						Toast.makeText(getApplicationContext(), getResources().getText(R.string.share_complete),
								Toast.LENGTH_SHORT).show();
					}
					finish();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the saved session if the client exists; it is null until the first button
		// press.
		if (FacebookUtility.mFacebook != null) {
			FacebookUtility.mFacebook.extendAccessTokenIfNeeded(this, null);
		}

		// Resuming after FriendsPicker is what updates the button to the new selection.
		updateShareButton();
	}

	/**
	 * Chooses the label by selection count: none, one, or a formatted plural; for example 3 fills
	 * the sharing_with_n_friends format with 3.
	 */
	private void updateShareButton() {

		mSelectButton.setVisibility(View.VISIBLE);

		int numSelected = FacebookUtility.getNumSelectedFriends();
		if (numSelected == 0) {

			mSelectButton.setText(R.string.select_friends_to_share);
		} else if (numSelected == 1) {
			mSelectButton.setText(R.string.sharing_with_one_friend);
		} else {
			Formatter f = new Formatter();
			mSelectButton.setText(f.format(this.getResources().getString(R.string.sharing_with_n_friends), numSelected)
					.toString());
		}

	}

	/**
	 * Also used by the header arrow and logo; the keyboard is hidden before finishing.
	 */
	public void onBackPressed() {
		hideKeyboard();

		finish();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = null;

		// Hiding needs the focused view's window token, so nothing happens when no view has focus.
		if (imm != null && (focus = getCurrentFocus()) != null) {
			IBinder token = null;

			if ((token = focus.getApplicationWindowToken()) != null) {
				imm.hideSoftInputFromWindow(token, 0);
			}
		}
	}

	private void showWaitDialog() {
		int messageId = R.string.loading;

		if (mWaitDialog == null) {
			// Indeterminate and cancelable, so the user can dismiss it while a request is still
			// running.
			mWaitDialog = ProgressDialog.show(this, "", getString(messageId), true);
			mWaitDialog.setCancelable(true);
		} else {
			mWaitDialog.setMessage(getString(messageId));
			mWaitDialog.show();
		}
	}

	private void cancelWaitDialog() {
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}

	/**
	 * Results under the Facebook request code complete authorization; any other result finishes
	 * this activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WPLog.d(TAG, "Activity result... requestCode=" + requestCode + " result:" + resultCode);

		if (requestCode == REQUEST_CODE_FACEBOOK) {
			FacebookUtility.mFacebook.authorizeCallback(requestCode, resultCode, data);
		} else {
			finish();
		}
	}
	/**
	 * Looked up on each call; PageClickListener uses it to switch pages.
	 */
	ViewPager getViewPager() {
    	return (ViewPager) findViewById(R.id.pager);
    }
	/**
	 * Scans all session entries for a phone spec and builds a listing from its target and the
	 * session location; the loop does not stop early, so the last match wins, and null is returned
	 * when nothing matches.
	 */
	private ListingBase getDefaultListing() {
		ListingBase listing = null;
		Session session = SessionMgr.getSession(getApplicationContext());
		if (session != null) {
			Map<String, SessionInfo> sessions = session.getSessions();

			if (sessions != null) {
				Iterator<SessionInfo> it = sessions.values().iterator();
				while(it.hasNext()) {
					SessionInfo sessionInfo = it.next();
					if (sessionInfo != null) {
						if ((sessionInfo.spec != null) && (sessionInfo.spec.idType == IdType.phone)) {
							WPLocation location = session.getLocation();
							if (location != null) {
								String specTarget = sessionInfo.spec.target;
								listing = new ListingBase(WPObject.getId(location.provider, specTarget), location.provider,
										specTarget, true);
							}
						}
					}
				}
			}	
		}
		return listing;
	}

	/**
	 * Uses the intent listing unless it is missing or its url type is business, in which case the
	 * session-based default is used.
	 */
	private ListingBase getListing() {
		ListingBase listing = mListing;
		if (listing != null) {
			String listingUrlType = listing.url_type;
			if ((listingUrlType != null) && (listingUrlType.equals("business"))) {
				listing = getDefaultListing();
			} 
		} else {
			listing = getDefaultListing();			
		}
		return listing;
	}

	/**
	 * Provides four fixed pages, creating each on first request and keeping it for the adapter's
	 * lifetime.
	 */
	private class SharePageAdapter extends PagerAdapter {

		private SharePageView[] mPageViews = new SharePageView[4];    	
    	
    	@Override
		public int getCount() {
			return mPageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its view, so identity is plain equality.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The position is turned into a ShareType, so positions 0 to 3 must each map to a
			// valid type.
			SharePageView sharePageView = mPageViews[position];
			if (sharePageView == null) {
				if (getListing() != null) {
					sharePageView = new SharePageView(getApplicationContext(), ShareActivity.this, ShareHelper.ShareType.valueOf(position), getListing());
				} else {
					sharePageView = new SharePageView(getApplicationContext(), ShareActivity.this, ShareHelper.ShareType.valueOf(position), getDefaultListing());					
				}
				// Cached before returning so later calls reuse the same view instead of adding it
				// to the pager again.
				mPageViews[position] = sharePageView;
				((ViewPager)container).addView(sharePageView);
			}
			return sharePageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {}
		
		@Override
		public void finishUpdate(View container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			// Returning null means no pager state survives recreation; pages are rebuilt on
			// demand.
			return null;
		}

		@Override
		public void startUpdate(View container) {}

		/**
		 * Returns null for a page the pager has not instantiated yet.
		 */
		public SharePageView getPageAt(int idx) {
			return mPageViews[idx];
		}
	
	}
}
