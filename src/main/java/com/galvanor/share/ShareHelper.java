/*
 * shareListing shows a dialog of four share targets and, on a pick, builds the matching Intent and
 * starts it from the given activity. E-mail, text message and the app chooser all carry the same
 * text from getShareMessage, with a subject from getShareMessageSubject where the target takes
 * one. The Facebook choice instead starts ShareActivity, passing the listing, the app id, the app
 * name and the header layout as extras. Both text helpers use ShareContentMessageUtil for a
 * BusinessListing and fall back to the listing's display name, or "", for any other listing.
 */
package com.galvanor.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.galvanor.localicious.util.ShareContentMessageUtil;
import com.galvanor.search.lib.R;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.ListingBase;

/**
 * Offers the ways to share a listing: e-mail, a text message, Facebook (ShareActivity) or any app
 * that sends text.
 */
public class ShareHelper
{
    /** The app's name, for the Facebook posts. */
    public static String mApplicationName;

    public enum ShareType
    {
        Facebook, Email, SMS, Other;

        public static ShareType valueOf(int index)
        {
            // The index is the constant's position (Facebook 0, Email 1, SMS 2, Other 3); any
            // other index throws ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    /**
     * @return the text that shares the listing: its name, address, phones, websites and hours
     */
    public static String getShareMessage(Resources res, ListingBase listing, ShareType type)
    {
        return listing instanceof BusinessListing ? ShareContentMessageUtil.GenerateShareContent(res, (BusinessListing) listing)
                : listing.getNameForDisplay("");
    }

    public static String getShareMessageSubject(Resources res, ListingBase listing)
    {
        return listing instanceof BusinessListing ? ShareContentMessageUtil.GenerateShareSubject(res, (BusinessListing) listing)
                : listing.getNameForDisplay("");
    }

    /**
     * Asks how to share the listing, then starts what shares it.
     */
    public static void shareListing(final Activity activity, final String facebookAppId, final ListingBase listing,
            final String appName, final int headerLayoutId)
    {
        final Resources res = activity.getResources();
        // The dialog's order differs from ShareType's: e-mail is 0, text message 1, Facebook 2 and
        // other 3, and the checks on which below follow the dialog's order.
        CharSequence[] choices = { res.getString(R.string.share_email), res.getString(R.string.share_sms),
                res.getString(R.string.share_facebook), res.getString(R.string.share_other) };
        new AlertDialog.Builder(activity).setTitle(R.string.share_with).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String text = getShareMessage(res, listing, ShareType.Email);
                Intent intent;
                if (which == 0)
                {
                    // With ACTION_SENDTO and an empty mailto: URI only e-mail apps answer, and the
                    // user enters the recipient.
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getShareMessageSubject(res, listing));
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                else if (which == 1)
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                    intent.putExtra("sms_body", text);
                }
                else if (which == 2)
                {
                    intent = new Intent(activity, ShareActivity.class);
                    // The listing can travel as a Parcelable extra because ListingBase is a
                    // Result.
                    intent.putExtra("ShareListing", listing);
                    intent.putExtra("ShareFacebookAppId", facebookAppId);
                    intent.putExtra("ShareAppName", appName);
                    intent.putExtra("ShareHeaderId", headerLayoutId);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getShareMessageSubject(res, listing));
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // The chooser asks which app to use every time, even when a default is set.
                    intent = Intent.createChooser(intent, res.getString(R.string.share_with));
                }
                activity.startActivity(intent);
            }
        }).show();
    }
}
